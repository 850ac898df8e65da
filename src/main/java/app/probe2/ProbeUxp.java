/*
 * Builds the UXP probe as a dual device made of a UxpPart and a UxpSubPart, with channel 0
 * selected. It wraps the active part's snapshot in a PaScanConfig. Unlike the SX classes, it
 * accepts any name.
 */
package app.probe2;

public class ProbeUxp extends DelegatingChannel {
    public ProbeUxp(String name) {
        super(name);
        this.setTypeCode("UXP");

        // Create sub-devices A and B
        int spaceIndex = modelCode.indexOf(" ");
        String bmName = name.substring(0, spaceIndex) + "A" + name.substring(spaceIndex);
        String blName = name.substring(0, spaceIndex) + "B" + name.substring(spaceIndex);
        this.primary = new UxpPart(bmName);
        this.secondary = new UxpSubPart(blName);
        this.selectChannel(0);
    }

    /**
     * The copy takes the outer selector and then the primary part's selector before reselecting
     * its channel, so both levels match this device. Both primaries must be UxpPart, or the casts
     * fail.
     */
    @Override
    public DeviceBase duplicate() {
        DelegatingChannel collection = new ProbeUxp(modelCode);
        collection.selector = this.selector;
        UxpPart bm = (UxpPart)collection.primary;
        UxpPart currentPrimary = (UxpPart)primary;
        bm.selectChannel(currentPrimary.selector);
        collection.selectChannel(this.selector);
        return collection;
    }

    @Override
    public boolean isDual() {
        return true;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public ScanMode buildSnapshot() {
        PaScanConfig config = new PaScanConfig();
        DeviceState state = (DeviceState) active.buildSnapshot();
        config.frameSize = state.frameSize;
        config.filter = state.filter;
        config.combiner = state.combiner;
        config.enhancer = state.enhancer;
        config.setIndex(state.getIndex());
        config.settings = this;
        // Depth is half the active part's line count, not this device's own.
        config.setDepth(this.active.scanParams.lineCount / 2);
        return config;
    }


}
