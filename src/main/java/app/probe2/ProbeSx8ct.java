/*
 * Builds the SX-8CT as a dual device made of an Sx8Part and a LinearChannelB, only for names with
 * the "SX-8CT " prefix. Snapshot building goes to whichever channel is active.
 */
package app.probe2;

public class ProbeSx8ct extends DelegatingChannel {
    public ProbeSx8ct(String name) {
        super(name);
        if (!name.startsWith("SX-8CT ")) {
            return;
        }
        setTypeCode("WXP");

        // Create sub-devices A and B
        int spaceIndex = modelCode.indexOf(" ");
        String bmName = name.substring(0, spaceIndex) + "A" + name.substring(spaceIndex);
        String blName = name.substring(0, spaceIndex) + "B" + name.substring(spaceIndex);
        this.primary = new Sx8Part(bmName);
        this.secondary = new LinearChannelB(blName);
        this.selectChannel(0);
    }

    /**
     * Rebuilds from modelCode, then copies the outer selector and the primary part's own selector,
     * so the copy shows the same channel and sub-mode. Both primaries must be Sx8Part, or the
     * casts fail.
     */
    @Override
    public DeviceBase duplicate() {
        DelegatingChannel collection = new ProbeSx8ct(modelCode);
        collection.selector = selector;
        Sx8Part bm = (Sx8Part)collection.primary;
        Sx8Part currentPrimary = (Sx8Part)primary;
        bm.selectChannel(currentPrimary.selector);
        collection.selectChannel(selector);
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

    /**
     * Copies the active channel's snapshot parts into a PaScanConfig that points back at this
     * device. The active channel must return a DeviceState, or the cast fails.
     */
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
        config.setDepth(active.scanParams.lineCount / 2);
        return config;
    }


}
