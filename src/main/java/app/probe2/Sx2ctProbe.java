/*
 * Two-channel probe for "SX-2CT " model codes that supports freeze and Doppler. Each snapshot
 * copies the active channel's state into a PaScanConfig that points back to this probe.
 */
package app.probe2;

public class Sx2ctProbe extends DelegatingChannel {
    public Sx2ctProbe(String modelCode) {
        super(modelCode);
        // Any other code returns before the channels exist, leaving the type code and the channels
        // unset.
        if (!modelCode.startsWith("SX-2CT ")) return;
        setTypeCode("WXP");
        int sep = this.modelCode.indexOf(" ");
        String modelA = modelCode.substring(0, sep) + "A" + modelCode.substring(sep);
        String modelB = modelCode.substring(0, sep) + "B" + modelCode.substring(sep);
        primary = new LinearChannelA(modelA);
        secondary = new ProbeChannelB(modelB);
        selectChannel(0);
    }

    @Override
    public DeviceBase duplicate()
    {
        Sx2ctProbe copy = new Sx2ctProbe(modelCode);
        // The copy takes this probe's channel choice and the A channel's own selection, and the A
        // channel's selection is applied before the outer selectChannel.
        copy.selector = this.selector;
        ((LinearChannelA) copy.primary).selectChannel(((LinearChannelA) this.primary).selector);
        copy.selectChannel(this.selector);
        return copy;
    }

    @Override
    public boolean supportsFreeze() {
        return true;
    }

    @Override
    public boolean supportsDoppler() {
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
        // Depth is half the active channel's line count.
        config.setDepth(active.scanParams.lineCount / 2);
        return config;
    }
}
