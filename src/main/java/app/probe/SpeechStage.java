package app.probe;

/**
 * The COLOR_F0 item: the colour Doppler transmit frequency.
 */
public class SpeechStage extends ScanItem {
    private final float frequency;

    public SpeechStage(float frequency) {
        name = ColorParam.COLOR_F0.toString();
        this.frequency = frequency;
    }

    @Override
    public Float getValue() {
        return frequency;
    }
}
