/*
 * Models a Wi-Fi channel setting whose channel list is 1 to 13 plus extra channels chosen by the
 * module string. It keeps the starting channel and notifies the inherited listener when a visible,
 * unlocked value changes.
 */
package app.probe;

public class ChannelSet extends ScanItem
{

    private boolean extendedBand;
    private int channel;
    private int initialChannel;
    private int extraChannels[];
    private int allChannels[];

    public ChannelSet(boolean visible, boolean locked, String s, int channel)
    {
        extendedBand = false;
        name = Setting.ProbeKey.WIFI_CHANNEL.toString();
        this.visible = visible;
        this.locked = locked;
        this.channel = channel;
        initialChannel = channel;
        int baseChannels[] = new int[13];
        for(int j = 0; j < 13; j++)
            baseChannels[j] = j + 1;

        // channels 1-13 are followed by the module's extra channels
        int extra[] = null;
        // s is compared with equals, so it must be non-null; the 3200 module or any unrecognised
        // string leaves extra null and the list at 13 entries.
        if(s.equals(Setting.WifiModule.WIFI_MODUAL_3200.toString()))
            extra = null;
        else
        if(s.equals(Setting.WifiModule.WIFI_MODUAL_BM23.toString()))
        {
            extra = new int[] {40, 44, 48, 149, 153, 157, 161, 165};
        } else
        if(s.equals(Setting.WifiModule.WIFI_MODUAL_3235.toString()))
        {
            extra = new int[] {36, 40, 44, 48, 149, 153, 157, 161, 165};
            extendedBand = true;
        }
        // BM23 gives 13 + 8 = 21 channels and 3235 gives 13 + 9 = 22; only 3235 adds channel 36
        // and sets extendedBand.
        int k = 13 + (extra == null ? 0 : extra.length);
        int all[] = new int[k];
        System.arraycopy(baseChannels, 0, all, 0, 13);
        if(extra != null)
            System.arraycopy(extra, 0, all, 13, extra.length);
        allChannels = all;
        extraChannels = extra;
    }

    public int getValue3()
    {
        return channel;
    }

    public void setValue(int i)
    {
        // There is no range check, so any int is stored; a hidden setting ignores the call
        // entirely.
        if(visible)
        {
            channel = i;
            enable();
        }
        if(visible && !locked && listener != null)
            listener.onSettingChanged(this);
    }

    public boolean isDualBand()
    {
        // True for BM23 and 3235, the only modules that leave extraChannels non-null.
        return extraChannels != null;
    }

    public boolean isExtendedBand()
    {
        return extendedBand;
    }

    public int getInitial()
    {
        return initialChannel;
    }
}
