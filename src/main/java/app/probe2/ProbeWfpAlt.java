/*
 * Uses the same WFP scan parameters as ProbeWfp, but reports itself supported. It builds a
 * command-based snapshot that reaches the probe over a ProbeConnection.
 */
package app.probe2;

public class ProbeWfpAlt extends ProbeBase {
    public ProbeWfpAlt(String name) {
        super(name);
        this.setTypeCode("WFP");
        this.scanParams.minDepth = 100000F;
        this.scanParams.rate = ProbeBase.computeAngle(38.4f);
        this.scanParams.enabled = true;
        this.scanParams.focusDepth = 38.4f;
        this.scanParams.lineCount = 128;
        this.scanParams.sampleCount = 512;
        this.scanParams.gainTable[0] = 512;
        this.scanParams.gainTable[1] = 512;
        this.scanParams.gainTable[2] = 512;
        this.scanParams.gainTable[3] = 512;
        this.scanParams.zoomTable[0] = 45;
        this.scanParams.zoomTable[1] = 80;
        this.scanParams.zoomTable[2] = 100;
        this.scanParams.zoomTable[3] = 120;
        this.scanParams.lookupTable = CurveTables.getInstance().createTable(1.1F);
        this.scanParams.scaleFactor = 5E7F;
        this.scanParams.divisors[0] = 6;
        this.scanParams.divisors[1] = 10;
        this.scanParams.divisors[2] = 13;
        this.scanParams.divisors[3] = 15;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    /**
     * The connection is built around the frame, given a ChainFilter and a host, and only then
     * attached to the frame. With the 128 lines set in the constructor, depth is 64.
     */
    @Override
    public ScanMode buildSnapshot() {
        CommandBase frame = new CommandBase();
        frame.settings = this;
        ProbeConnection connection = new ProbeConnection(frame);
        connection.addFilter(new ChainFilter());
        // The probe.host system property overrides the fixed default host.
        connection.setHost(System.getProperty("probe.host", "203.0.113.51"));
        frame.setConnection(connection);
        frame.setDepth(this.scanParams.lineCount / 2);
        return frame;
    }
}
