/*
 * Dual-head probe for model strings starting with "SX-8CX ". The constructor names the A and B
 * channels by inserting a letter before the first space and selects channel 0. buildSnapshot
 * copies the active channel's processing state into a PaScanConfig with a ProbeConnection and a
 * ChainFilter attached.
 */
package app.probe2;

public class SxProbe extends DelegatingChannel {
    public SxProbe(String type) {
        super(type);
        // Any other type returns here, leaving primary, secondary and the type code as the
        // superclass set them.
        if (type.startsWith("SX-8CX ") == false) {
            return;
        }
        setTypeCode("WXP");
        int pos = this.modelCode.indexOf(" ");
        String modelA = type.substring(0, pos) + "A" + type.substring(pos);
        String modelB = type.substring(0, pos) + "B" + type.substring(pos);
        this.primary = new SxChannelA(modelA);
        this.secondary = new SxChannelB(modelB);
        selectChannel(0);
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
    public boolean hasExtraChannel() {
        return true;
    }

    @Override
    public ScanMode buildSnapshot() {
        PaScanConfig session = new PaScanConfig();
        ProbeConnection connection;
        // In this class hasExtraChannel returns true, so the connection with its filter is
        // attached.
        if (hasExtraChannel()){
            connection = new ProbeConnection(session);
            connection.addFilter(new ChainFilter());
            session.setConnection(connection);
        }
        DeviceState snapshot = (DeviceState) this.active.buildSnapshot();
        session.frameSize = snapshot.frameSize;
        session.filter = snapshot.filter;
        session.combiner = snapshot.combiner;
        session.enhancer = snapshot.enhancer;
        session.setIndex(snapshot.getIndex());
        session.settings=this;
        // Depth is half the active channel's line count, so 160 lines give 80.
        session.setDepth(this.active.scanParams.lineCount / 2);
        return session;
    }
}
