package app.probe;

import java.util.HashMap;
import java.util.Map;

/**
 * USB driver of the US-1C (Us1cDevice): ScanPresets's poll timing (computeTimeout), with the US-1C's own frame sizes, 128 lines of
 * 512 samples in B and BM, 128 + 32 in BC, BP and BD (its model's ModeTable2).
 */
class UsbSocket extends ScanPresets {
    @Override
    public Map getModes() {
        if (this.settings == null) {
            this.settings = new HashMap();
            this.settings.put("US-1C", new ProfileTable(512, 128, 32));
            this.modeMap.put(0, new UsbDevice.ModeInfo((byte) 0, "US-1C"));
        }
        return this.settings;
    }
}
