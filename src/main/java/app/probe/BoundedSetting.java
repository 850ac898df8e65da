/*
 * A range-limited integer setting registered under the dynamic-range feature name. It holds a
 * primary value used while unlocked and a secondary value used while locked. copyFrom pulls each
 * value from another instance only when both sides share the matching visible or locked flag and
 * the value fits this instance's bounds. setPrimaryValue writes directly and notifies the
 * listener.
 */
package app.probe;

public class BoundedSetting extends ScanItem {
    private int minValue;
    private int maxValue;
    private int primaryValue;
    private int secondaryValue;

    /**
     * Both values start at initialValue; only a visible setting starts enabled.
     */
    public BoundedSetting(int minValue, int maxValue, boolean visible, boolean locked, int initialValue) {
        this.name = Setting.ImageFeature.DYNAMIC_RANGE.toString();
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.visible = visible;
        this.locked = locked;
        this.primaryValue = initialValue;
        this.secondaryValue = initialValue;
        if (visible) {
            this.enabled = true;
        }
    }

    @Override
    public void copyFrom(Setting other) {
        // other must be a BoundedSetting or the cast below throws; copying from itself is skipped.
        if (other != null && other != this) {
            BoundedSetting source = (BoundedSetting) other;
            if (this.visible && source.visible) {
                int primary = source.primaryValue;
                // A value outside [minValue, maxValue] is dropped, so with range 0..10 a source
                // value of 12 leaves this value unchanged.
                if (primary >= this.minValue && primary <= this.maxValue) {
                    this.primaryValue = primary;
                }
            }

            if (this.locked && source.locked) {
                int secondary = source.secondaryValue;
                if (secondary >= this.minValue && secondary <= this.maxValue) {
                    this.secondaryValue = secondary;
                }
            }

            // Runs whenever other is a distinct non-null instance, even if neither value was
            // copied.
            this.enable();
        }
    }

    public int getActiveValue() {
        // locked selects the secondary value, otherwise the primary one.
        return this.locked ? this.secondaryValue : this.primaryValue;
    }

    public int getMax() {
        return this.maxValue;
    }

    public int getMin() {
        return this.minValue;
    }

    public int getPrimaryValue() {
        return this.primaryValue;
    }

    /**
     * v is stored as given only when visible; the listener fires only for a visible, unlocked
     * setting.
     */
    public void setPrimaryValue(int v) {
        if (this.visible) {
            this.primaryValue = v;
            this.enable();
        }

        if (this.visible && !this.locked && this.listener != null) {
            this.listener.onSettingChanged(this);
        }
    }
}
