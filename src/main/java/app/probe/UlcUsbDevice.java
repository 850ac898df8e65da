package app.probe;

import java.util.HashMap;
import java.util.Map;

/**
 * USB driver of the UL-15 (UlcDevice): PresetTable's poll timing (computeTimeout), with the UL-15's own frame sizes, 192 lines of
 * 512 samples in B and BM, 192 + 32 in BC, BP and BD (its model's ModeTable2).
 */
class UlcUsbDevice extends PresetTable {
    @Override
    public Map getModes() {
        if (this.settings == null) {
            this.settings = new HashMap();
            this.settings.put("UL-15", new ProfileTable(512, 192, 32));
            this.modeMap.put(0, new UsbDevice.ModeInfo((byte) 0, "UL-15"));
        }
        return this.settings;
    }
}
