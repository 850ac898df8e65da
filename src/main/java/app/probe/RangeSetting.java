/*
 * An integer setting clamped to min..max that keeps a working value and a lastValue; a locked
 * setting reports lastValue.
 */
package app.probe;

public class RangeSetting extends ScanItem {
    int lastValue;
    int max;
    int min;
    int value;

    public RangeSetting(int lo, int hi, boolean visible, boolean locked, int v) {
        name = Setting.ColorParam.COLOR_POWER_GAIN.toString();
        min = lo;
        max = hi;
        this.visible = visible;
        this.locked = locked;
        this.value = v;
        lastValue = v;
        if (visible) {
            enabled = true;
        }
    }

    @Override
    public void copyFrom(Setting setting) {
        if (setting != null && setting != this) {
            // setting has to be a RangeSetting or the cast throws. value is copied only when both
            // settings are visible and it is in range, lastValue only when both are locked, and
            // enable runs either way.
            RangeSetting that = (RangeSetting) setting;
            if (this.visible && that.visible && (that.value >= min) && (that.value <= max)) {
                value = that.value;
            }
            if (locked && that.locked && (that.lastValue >= min) && (that.lastValue <= max)) {
                lastValue = that.lastValue;
            }
            enable();
        }
    }

    public int getActiveValue() {
        int result;
        if (this.locked) {
            result = this.lastValue;
        } else {
            result = this.value;
        }

        return result;
    }

    public void setValue(int newValue) {
        // values below the minimum clamp to the minimum
        if (newValue < this.min) {
            newValue = this.min;
        }

        // Example with range 0..10: 12 becomes 10, and -1 becomes 0.
        if (newValue > this.max) {
            newValue = this.max;
        }

        // An invisible setting discards the clamped value; lastValue is never touched here, so a
        // locked setting's active value stays the same.
        if (this.visible) {
            this.value = newValue;
            this.enable();
        }

        // Listeners hear only changes to visible, unlocked settings.
        if (this.visible && !this.locked && this.listener != null) {
            this.listener.onSettingChanged(this);
        }

    }
}
