/*
 * Gain setting with inclusive bounds fixed at construction. copyFrom pulls another GainConfig's
 * values only when they fall in this range, while setValue clamps its input instead. Only visible,
 * unlocked changes made through setValue are reported to the listener.
 */
package app.probe;

/**
 * Holds two gains: value while unlocked and shadowValue while locked. getGain returns the one
 * matching locked.
 */
public class GainConfig extends ScanItem {
    private int value, shadowValue;
    /**
     * Inclusive bounds: they clamp setValue and filter what copyFrom accepts.
     */
    private int maxValue, minValue;

    public GainConfig(int min, int max, boolean visible, boolean locked, int defaultValue) {
        name = Setting.PwParam.PW_GAIN.toString();
        this.maxValue = max;
        this.minValue = min;
        this.visible = visible;
        this.locked = locked;
        this.value = defaultValue;
        this.shadowValue = defaultValue;
        // A hidden gain is not switched on here and keeps whatever enabled state it inherits.
        if (visible) {
            this.enabled = true;
        }
    }

    @Override
    public void copyFrom(Setting i) {
        // Null and self are ignored; any other Setting is cast, so a non-GainConfig argument
        // throws ClassCastException.
        if ((i != null) && (i != this)) {
            GainConfig ig = (GainConfig) i;
            // Each value is copied only when both objects share the flag and the incoming number
            // is in range. For example, with a range of 0..100, a source value of 120 is skipped
            // and the current one stays.
            if (visible && ig.visible &&
                    ((ig.value >= minValue) && (ig.value <= maxValue))) {
                this.value = ig.value;
            }
            if (locked && ig.locked &&
                    ((ig.shadowValue >= minValue) && (ig.shadowValue <= maxValue))) {
                this.shadowValue = ig.shadowValue;
            }

            // Runs even when neither value was taken.
            this.enable();
        }
    }

    public int getGain() {
        if (locked) return shadowValue;
        else return value;
    }

    public int getMax() {
        return maxValue;
    }

    public int getMin() {
        return minValue;
    }

    public void setValue(int v) {
        // Clamps to [min, max]: with 0..100, 130 becomes 100 and -5 becomes 0. Only value is
        // written, never shadowValue.
        if (v < minValue) {
            v = minValue;
        }
        if (v > maxValue) {
            v = maxValue;
        }
        if (visible) {
            value = v;
            this.enable();
        }
        // A locked gain still stores the value but notifies no one.
        if (visible && !locked && (listener != null)) {
            listener.onSettingChanged(this);
        }
    }
}
