package app.probe;

/**
 * The PW_F0 item: the PW transmit frequency, with the range of PW focus stages it applies to.
 */
public class FocusStage extends ScanItem {
    private final float frequency;
    private int start;
    private int count = 1;

    public FocusStage(float frequency) {
        name = PwParam.PW_F0.toString();
        this.frequency = frequency;
    }

    public void setRange(int start, int count) {
        this.start = start;
        this.count = count;
    }

    @Override
    public Float getValue() {
        return frequency;
    }
}
