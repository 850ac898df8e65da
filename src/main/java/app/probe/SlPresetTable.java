/*
 * Supplies a lazily built mode map holding one five-entry profile table under a single key, plus a
 * timeout chosen by mode.
 */
package app.probe;

import java.util.HashMap;
import java.util.Map;

class SlPresetTable extends UsbDevice {
    @Override
    public Map getModes() {
        // The map is filled only while settings is null, so later calls return the same map and
        // leave modeMap untouched.
        if (this.settings == null) {
            this.settings = new HashMap();
            ProfileTable profileTable = new ProfileTable();
            profileTable.addProfile(0, 512, 256, 0);
            profileTable.addProfile(1, 512, 256, 0);
            profileTable.addProfile(2, 512, 128, 32);
            profileTable.addProfile(3, 512, 128, 32);
            profileTable.addProfile(4, 512, 128, 32);
            this.settings.put("SL-7C", profileTable);
            this.modeMap.put(0, new UsbDevice.ModeInfo((byte) 0, "SL-7C"));
        }
        return this.settings;
    }

    @Override
    protected int computeTimeout(int mode, boolean flag) {
        // Modes 0 and 1 give 100 with flag set or 80 without, mode 4 gives 111, and any other mode
        // gives 161; e.g. mode 2 yields 161.
        if (mode != 0) {
            if (mode != 1) {
                return mode != 4 ? 161 : 111;
            }
        }
        return flag ? 100 : 80;
    }
}
