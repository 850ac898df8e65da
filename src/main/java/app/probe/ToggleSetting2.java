/*
 * Holds one on/off setting under the MAGNETIC_READ key with two copies: primaryValue takes user
 * changes, while secondaryValue is set only at construction or by copyFrom and is what getValue4
 * returns while locked.
 */
package app.probe;

public class ToggleSetting2 extends ScanItem {
    public boolean primaryValue;
    public boolean secondaryValue;

    public ToggleSetting2(boolean visible, boolean locked, boolean value) {
        super();
        this.name = Setting.SettingKey.MAGNETIC_READ.toString();
        this.visible = visible;
        this.locked = locked;
        this.primaryValue = value;
        this.secondaryValue = value;
        if (this.visible) {
            this.enabled = true;
        }
    }
    @Override
    public void copyFrom(Setting i) {
        // The argument must be a ToggleSetting2 or the cast throws; each value is copied only when
        // both sides share its flag, and enable runs for any non-null argument.
        if (i != null) {
            ToggleSetting2 s = (ToggleSetting2)i;
            if (this.visible && s.visible)
                this.primaryValue = s.primaryValue;
            if (this.locked && s.locked)
                this.secondaryValue = s.secondaryValue;
            this.enable();
        }
    }
    public boolean getValue4(){
        if (this.locked) {
            return secondaryValue;
        } else {
            return this.primaryValue;
        }
    }

    public void setValue(boolean value) {
        // Only primaryValue changes, so a locked setting keeps reporting secondaryValue; the
        // listener hears only of changes that are visible and unlocked.
        if (this.visible) {
            this.primaryValue = value;
            this.enable();
        }
        if (this.visible && !this.locked) {
            if (listener != null)
                listener.onSettingChanged(this);
        }
    }
}
