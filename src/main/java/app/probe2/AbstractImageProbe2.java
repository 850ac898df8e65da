/*
 * Builds a scan snapshot. The snapshot is a ProbeSettings frame with a flipped, smoothed buffer of
 * lineCount by 0, linked back to this probe, with depth at half the line count.
 */
package app.probe2;

public abstract class AbstractImageProbe2 extends ProbeBase {
    public AbstractImageProbe2(String name) {
        super(name);
    }

    @Override
    public ScanMode buildSnapshot() {
        ScanMode frame = new ProbeSettings();
        FrameBuffer buffer = new FrameBuffer(this.scanParams.lineCount, 0);
        buffer.setFlipped(true);
        buffer.setSmoothed(true);
        frame.frameSize = buffer;
        frame.settings = this;
        frame.setDepth(this.scanParams.lineCount / 2);
        return frame;
    }

}
