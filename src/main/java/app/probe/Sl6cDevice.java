package app.probe;

import java.util.HashMap;
import java.util.Map;

// SL-6C probe with five profile entries.

public class Sl6cDevice extends UsbDevice {

    // --- Methods ---

    // Return the mode-to-settings map, building and caching it on first call
    @Override
    public Map getModes() {
        // Built once. Later calls return the same map and never re-register in modeMap.
        if (settings == null) {
            settings = new HashMap();
            ProfileTable table = new ProfileTable();
            // Entries 0 and 1: 512 x 256
            table.addProfile(0, 512, 256, 0);
            table.addProfile(1, 512, 256, 0);
            // Entries 2 to 4: 512 x 128
            table.addProfile(2, 512, 128, 32);
            table.addProfile(3, 512, 128, 32);
            table.addProfile(4, 512, 128, 32);
            settings.put("SL-6C", table);
            // Register product index 0
            modeMap.put(0, new UsbDevice.ModeInfo((byte) 0, "SL-6C"));
        }
        return settings;
    }

    // Per-mode value; modes 0 and 1 depend on the flag
    @Override
    protected int computeTimeout(int mode, boolean turbo) {
        // Mode 4 gives 111. Modes 2, 3 and any other value, negative included, give 161.
        if (mode != 0 && mode != 1) {
            if (mode == 4) {
                return 111;
            }
            return 161;
        }
        // Modes 0 and 1 give 100 with turbo and 80 without.
        if (turbo) {
            return 100;
        }
        return 80;
    }
}
