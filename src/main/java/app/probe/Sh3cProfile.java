/*
 * Supplies mode-dependent timeout values and a lazily built, cached mode table for a USB device
 * profile.
 */
package app.probe;

import java.util.HashMap;
import java.util.Map;

class Sh3cProfile extends UsbDevice {
    @Override
    protected int computeTimeout(int mode, boolean flag) {
        // Example: mode 4 gives 111 on version 4 and 80 on version 2. Mode 1 gives 125 with flag
        // set, and mode 3 gives 161.
        if (mode == 4) {
            return (this.getVersion() == 0 || this.getVersion() == 4) ? 111 : 80;
        } else {
            return (mode == 0 || mode == 1) ? (flag ? 125 : 92) : 161;
        }
    }

    @Override
    public Map getModes() {
        // The table and the modeMap entry are built only on the first call; later calls return the
        // cached map.
        if (this.settings == null) {
            this.settings = new HashMap();
            ProfileTable table = new ProfileTable();
            table.addProfile(0, 512, 384, 0);
            table.addProfile(1, 512, 384, 0);
            table.addProfile(2, 512, 192, 32);
            table.addProfile(3, 512, 192, 32);
            table.addProfile(4, 512, 192, 32);
            this.settings.put("SH-3C", table);
            this.modeMap.put(0, new UsbDevice.ModeInfo((byte) 0, "SH-3C"));
        }
        return this.settings;
    }

}
