package app.probe2;

/**
 * A probe head attached over USB: its scan state is a FrameRecorder, which polls it through UsbLink.
 * The poll period of a scan mode (getFrameMode) is the one app.probe's USB models use: 80 ms in B and
 * M (100 aligned), 111 ms in PW (mode 7), 161 ms in colour and power. Its scan table is not in the
 * code, so it keeps ScanParams' defaults (128 lines of 512 samples).
 */
public class ProbeHeadUnit extends DeviceBase {

    public ProbeHeadUnit(String modelCode) {
        super(modelCode);
    }

    public int getFrameMode(int mode, boolean align) {
        if (mode == 0 || mode == 1) {
            return align ? 100 : 80;
        }
        return mode == 7 ? 111 : 161;
    }

    /**
     * Whether PW frames (mode 7) are compounded like the others; this head sends them alone.
     */
    public boolean isSupportedUnset() {
        return false;
    }

    /**
     * The transmit source of compound phase 0, 1 or 2.
     */
    public byte selectSource(int phase) {
        return (byte) phase;
    }

    @Override
    public boolean isAttached() {
        return true;
    }

    @Override
    public ScanMode buildSnapshot() {
        FrameRecorder recorder = new FrameRecorder();
        recorder.filter = createFrameFilter();
        recorder.combiner = createOutputStage();
        recorder.settings = this;
        recorder.setDepth(scanParams.lineCount / 2);
        return recorder;
    }
}
