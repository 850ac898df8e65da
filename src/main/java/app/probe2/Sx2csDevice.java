/*
 * Builds a dual-channel SX-2CS device from an Sx2csChannelA and an Sx2csChannelB, named by
 * splicing A or B into name at modelCode's first space, and selects channel 0. Names with other
 * prefixes leave both sub-channels unset.
 */
package app.probe2;

public class Sx2csDevice extends DelegatingChannel {
    public Sx2csDevice(String name) {
        super(name);
        if (!name.startsWith("SX-2CS ")) return;
        setTypeCode("WXP");
        int spaceIndex = modelCode.indexOf(" ");
        String nameA = name.substring(0, spaceIndex) + "A" + name.substring(spaceIndex);
        String nameB = name.substring(0, spaceIndex) + "B" + name.substring(spaceIndex);
        primary = new Sx2csChannelA(nameA);
        secondary = new Sx2csChannelB(nameB);
        selectChannel(0);
    }

    @Override
    public boolean supportsDualChannel() {
        return true;
    }

}
