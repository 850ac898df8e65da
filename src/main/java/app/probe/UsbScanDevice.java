package app.probe;

import java.util.HashMap;
import java.util.Map;

/**
 * USB driver of the UX-8HS (ProbeUsbProfile, through ScanController): PresetTable's poll timing
 * (computeTimeout), with the UX-8HS's own frame sizes, 192 lines of 512 samples in B and BM, 192 + 32 in
 * BC, BP and BD (both transducers' ModeTable2; the 128 lines of TRANS_A's second preset fit in those
 * bursts).
 */
class UsbScanDevice extends PresetTable {
    @Override
    public Map getModes() {
        if (this.settings == null) {
            this.settings = new HashMap();
            this.settings.put("UX-8HS", new ProfileTable(512, 192, 32));
            this.modeMap.put(0, new UsbDevice.ModeInfo((byte) 0, "UX-8HS"));
        }
        return this.settings;
    }
}
