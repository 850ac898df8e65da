/*
 * Supplies one lazily built profile table named "US-2A", mapped to mode 0, and a timeout value per
 * mode.
 */
package app.probe;

import java.util.HashMap;
import java.util.Map;

class ScanPresets extends UsbDevice {
    @Override
    public Map getModes() {
        // Built on the first call only; later calls return the same map.
        if (this.settings == null) {
            this.settings = new HashMap();
            this.settings.put("US-2A", new ProfileTable(512, 160, 32));
            this.modeMap.put(0, new UsbDevice.ModeInfo((byte) 0, "US-2A"));
        }
        return this.settings;
    }

    @Override
    protected int computeTimeout(int mode, boolean highSpeed) {
        // Modes 0 and 1 give 100 when highSpeed and 80 otherwise, mode 4 gives 111, and any other
        // mode 161.
        return (mode == 0 || mode == 1) ? (highSpeed ? 100 : 80) : mode != 4 ? 161 : 111;
    }
}
