/*
 * Configures a WMP probe that streams and builds command-based snapshots over a ProbeConnection.
 * The host comes from the probe.host property or a fixed default.
 */
package app.probe2;

public class ProbeWmp extends ProbeBase {
    public ProbeWmp(String name) {
        super(name);
        this.setTypeCode("WMP");
        this.scanParams.minDepth = 16.0F;
        // Unlike the WFP and WLP probes, rate is given directly instead of being computed from a
        // focus depth, and scanParams.enabled is off with focusDepth 0.
        this.scanParams.rate = 1.3962634F;
        this.scanParams.enabled = false;
        this.scanParams.focusDepth = 0.0F;
        this.scanParams.lineCount = 128;
        this.scanParams.sampleCount = 512;
        // Gains rise across the four indexes while all divisors stay 1.
        this.scanParams.gainTable[0] = 280;
        this.scanParams.gainTable[1] = 392;
        this.scanParams.gainTable[2] = 450;
        this.scanParams.gainTable[3] = 512;
        this.scanParams.zoomTable[0] = 100;
        this.scanParams.zoomTable[1] = 140;
        this.scanParams.zoomTable[2] = 160;
        this.scanParams.zoomTable[3] = 180;
        // This lookup curve takes four parameters instead of the single one used by the other
        // probes.
        this.scanParams.lookupTable = CurveTables.getInstance().createCurveTable(-0.026D, 1.0D, 0.27450980392156865D, 1.05D);
        this.scanParams.scaleFactor = 2222222.0F;
        this.scanParams.divisors[0] = 1;
        this.scanParams.divisors[1] = 1;
        this.scanParams.divisors[2] = 1;
        this.scanParams.divisors[3] = 1;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean isStreaming() {
        return true;
    }

    /**
     * The connection gets its filter and host before the frame receives it. With the 128 lines set
     * in the constructor, depth is 64.
     */
    @Override
    public ScanMode buildSnapshot() {
        CommandBase frame = new CommandBase();
        frame.settings = this;
        ProbeConnection connection = new ProbeConnection(frame);
        connection.addFilter(new ChainFilter());
        connection.setHost(System.getProperty("probe.host", "203.0.113.31"));
        frame.setConnection(connection);
        frame.setDepth(this.scanParams.lineCount / 2);
        return frame;
    }
}
