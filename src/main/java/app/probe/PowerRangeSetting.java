/*
 * Integer setting with min and max bounds, a live value and a saved value, where getValue7 returns
 * the saved one while locked. copyFrom takes each value only when both instances share the
 * matching visible or locked flag and the value lies within this instance's range, and then always
 * enables this setting.
 */
package app.probe;

public class PowerRangeSetting extends ScanItem {
    private int maxValue;
    private int minValue;
    private int[] table;
    private int value;
    private int savedValue;

    public PowerRangeSetting(int[] table, int min, int max, boolean visible, boolean locked, int initialValue) {
        this.name = Setting.ColorParam.COLOR_POWER_PRF.toString();
        this.table = table;
        this.minValue = min;
        this.maxValue = max;
        this.visible = visible;
        this.locked = locked;
        this.value = initialValue;
        this.savedValue = initialValue;
        if (visible) {
            this.enabled = true;
        }
    }

    @Override
    public void copyFrom(Setting other) {
        if (other != null && other != this) {
            // Any other Setting subclass throws ClassCastException here.
            PowerRangeSetting source = (PowerRangeSetting) other;
            if (visible && source.visible) {
                int newValue = source.value;
                if (newValue >= minValue && newValue <= maxValue) {
                    value = newValue;
                }
            }

            if (locked && source.locked) {
                int newSaved = source.savedValue;
                if (newSaved >= minValue && newSaved <= maxValue) {
                    savedValue = newSaved;
                }
            }

            this.enable();
        }
    }

    public int valueAt(int index) {
        // Indices outside min..max yield 0, and the table must hold at least maxValue + 1 entries.
        return index >= this.minValue && index <= this.maxValue ? this.table[index] : 0;
    }

    public int getValue7() {
        // Locked with saved 3 and value 5 returns 3.
        return this.locked ? this.savedValue : this.value;
    }

    public int getMax() {
        return this.maxValue;
    }

    public int getMin() {
        return this.minValue;
    }

    /**
     * Unlike copyFrom, no range check is made here, and the listener fires only when visible and
     * unlocked.
     */
    public void setValue(int newValue) {
        if (this.visible) {
            this.value = newValue;
            this.enable();
        }

        if (this.visible && !this.locked && this.listener != null) {
            this.listener.onSettingChanged(this);
        }

    }
}
