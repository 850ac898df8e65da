/*
 * Builds a dual-channel SX-1C device from an Sx1cChannelA and a LinearChannelB, named by splicing
 * A or B into name at modelCode's first space, and selects channel 0. Names with other prefixes
 * leave both sub-channels unset.
 */
package app.probe2;

public class Sx1cDevice extends DelegatingChannel {
    public Sx1cDevice(String name) {
        super(name);
        if (!name.startsWith("SX-1C ")) return;
        setTypeCode("WXP");
        int spaceIndex = modelCode.indexOf(" ");
        String nameA = name.substring(0, spaceIndex) + "A" +
            name.substring(spaceIndex);
        String nameB = name.substring(0, spaceIndex) + "B" +
            name.substring(spaceIndex);
        primary = new Sx1cChannelA(nameA);
        secondary = new LinearChannelB(nameB);
        selectChannel(0);
    }

    @Override
    public boolean supportsDualChannel() {
        return true;
    }

}
