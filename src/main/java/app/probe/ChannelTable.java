/*
 * Supplies a fixed USB mode table and per-profile timeouts: getModes fills the settings map once
 * and maps mode 0 to it, and computeTimeout picks a value by profile index.
 */
package app.probe;

import java.util.HashMap;
import java.util.Map;

class ChannelTable extends UsbDevice
{

    @Override
    public Map getModes()
    {
        // The map is built only on the first call; later calls return the same map and do not
        // register mode 0 again.
        if(settings == null)
        {
            settings = new HashMap();
            ProfileTable table = new ProfileTable();
            table.addProfile(0, 512, 256, 0);
            table.addProfile(1, 512, 256, 0);
            table.addProfile(2, 512, 128, 32);
            table.addProfile(3, 512, 128, 32);
            table.addProfile(4, 512, 128, 32);
            settings.put("SH-1C", table);
            modeMap.put(Integer.valueOf(0), new UsbDevice.ModeInfo((byte)0, "SH-1C"));
        }
        return settings;
    }

    @Override
    protected int computeTimeout(int i, boolean flag)
    {
        if(i == 0 || i == 1)
        {
            if(flag)
                return 100;
            else
                return 80;
        }
        // Profiles 2, 3 and any index not matched above all fall through to 161.
        if(i == 2 || i == 3)
            return 161;
        if(i == 4)
            return 111;
        else
            return 161;
    }
}
