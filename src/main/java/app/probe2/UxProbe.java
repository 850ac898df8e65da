/*
 * Dual-head probe for "UX-1C " models. Channel A is an Sx8Part and channel B a UxChannelB, each
 * named by inserting A or B before the first space. duplicate builds a new UxProbe from the same
 * model code and copies both the outer selection and channel A's selection. buildSnapshot copies
 * the active channel's state into a PaScanConfig without attaching a connection.
 */
package app.probe2;

public class UxProbe extends DelegatingChannel {
    public UxProbe(String type) {
        super(type);
        if (type.startsWith("UX-1C ") == false) {
            return;
        }
        setTypeCode("UXC");
        int pos = this.modelCode.indexOf(" ");
        String modelA = type.substring(0, pos) + "A" + type.substring(pos);
        String modelB = type.substring(0, pos) + "B" + type.substring(pos);
        this.primary = new Sx8Part(modelA);
        this.secondary = new UxChannelB(modelB);
        selectChannel(0);
    }
    /**
     * Only for a UX-1C model is primary built as an Sx8Part, which the casts below require.
     */
    @Override
    public DeviceBase duplicate() {
        DelegatingChannel probe = new UxProbe(this.modelCode);
        // selector is copied directly and then applied again through selectChannel at the end,
        // after channel A has been set up and refreshed.
        probe.selector = this.selector;
        Sx8Part childA = (Sx8Part) probe.primary;
        Sx8Part childRef = (Sx8Part) this.primary;
        childA.selectChannel(childRef.selector);
        childA.refreshSettings();
        probe.selectChannel(this.selector);
        return probe;
    }

    @Override
    public boolean supportsDualChannel() {
        return true;
    }

    @Override
    public boolean isDualHead() {
        return true;
    }

    @Override
    public ScanMode buildSnapshot() {
        PaScanConfig session = new PaScanConfig();
        DeviceState snapshot = (DeviceState) this.active.buildSnapshot();
        session.frameSize = snapshot.frameSize;
        session.filter = snapshot.filter;
        session.combiner = snapshot.combiner;
        session.enhancer = snapshot.enhancer;
        session.setIndex(snapshot.getIndex());
        session.settings=this;
        // Depth is half the active line count, so 128 lines give 64.
        session.setDepth(this.active.scanParams.lineCount / 2);
        return session;
    }

}
