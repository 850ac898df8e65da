package app.probe;

/**
 * A HARMONIC item: tissue-harmonic imaging on or off, with the compression threshold and ratio of
 * the probe's channel config.
 */
public class CompressorStage extends ScanItem {
    private final float threshold;
    private final float ratio;
    private boolean on;

    public CompressorStage(float threshold, float ratio, boolean visible, boolean locked, boolean on) {
        name = ImageFeature.HARMONIC.toString();
        this.threshold = threshold;
        this.ratio = ratio;
        this.visible = visible;
        this.locked = locked;
        this.on = on;
        if (visible) {
            enabled = true;
        }
    }

    public boolean isActive() {
        return on;
    }

    /**
     * Observers (the harmonic setters) hear of the change before the listener.
     */
    public void setActive(boolean on) {
        if (visible) {
            this.on = on;
            enable();
            notifyObservers();
        }
        if (visible && !locked && listener != null) {
            listener.onSettingChanged(this);
        }
    }

    /**
     * 1 with harmonic imaging on, else 0.
     */
    public int getIndex() {
        return on ? 1 : 0;
    }

    /**
     * The centre frequency of a harmonic index: the threshold for 0 (off), the ratio for 1 (on).
     */
    public float valueAt(int index) {
        return index == 0 ? threshold : ratio;
    }

    @Override
    public Boolean getValue() {
        return on;
    }

    @Override
    public void copyFrom(Setting source) {
        if (source == null || source == this) {
            return;
        }
        CompressorStage other = (CompressorStage) source;
        if (visible && other.visible) {
            on = other.on;
        }
        enable();
    }
}
