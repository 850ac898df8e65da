/*
 * Builds a StandardScanMode snapshot that points back to this probe, with a FrameBuffer of
 * scanParams.lineCount and a depth of half that count.
 */
package app.probe2;

public abstract class AbstractScanProbe extends ProbeBase {

    public AbstractScanProbe(String modelCode) {
        super(modelCode);
    }

    @Override
    public ScanMode buildSnapshot() {
        StandardScanMode mode = new StandardScanMode();
        mode.frameSize = new FrameBuffer(scanParams.lineCount, 0);
        mode.settings = this;
        mode.setDepth(scanParams.lineCount / 2);
        return mode;
    }
}
