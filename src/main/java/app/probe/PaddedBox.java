/*
 * Overrides three ChannelSetting setters with the same pattern. While visible, each one stores the
 * new number into two fields and enables the setting. Only when the box is visible and not locked
 * does it tell anyone.
 */
package app.probe;

public class PaddedBox extends ChannelSetting {
    @Override
    public void setTarget(int targetIndex) {
        // An invisible box ignores the call entirely: nothing is stored, enabled or notified.
        if (this.visible) {
            this.target = targetIndex;
            this.altRaw = targetIndex;
            this.enable();
        }
        // Recalculation and notification happen only for non-locked settings, and only after
        // update has run.
        if (this.visible && !this.locked) {
            this.notifyObservers();
            if (this.listener != null) {
                this.listener.onSettingChanged(this);
            }
        }
    }

    @Override
    public void setRawValue(int newRawValue) {
        if (this.visible) {
            this.rawValue = newRawValue;
            this.rawIndex = newRawValue;
            this.enable();
        }
        // A visible but locked box keeps the new value and becomes enabled, yet neither observers
        // nor the listener hear of it.
        if (this.visible && !this.locked) {
            this.notifyObservers();
            if (this.listener != null) {
                this.listener.onSettingChanged(this);
            }
        }
    }

    @Override
    public void setValue(int newValue) {
        if (this.visible) {
            this.value = newValue;
            this.altIndex = newValue;
            this.enable();
        }
        // Unlike the other two setters, a value change reaches only the listener; notifyObservers
        // is not called here.
        if (this.visible && !this.locked) {
            if (this.listener != null) {
                this.listener.onSettingChanged(this);
            }
        }
    }

    public PaddedBox(int[] values, float[] coeffs, int rawOffset, int altOffset, int lowerBound, int upperBound, int icon, int xPos, boolean enabled, boolean locked, float multiplier, int yPos, int rawValue, int altValue) {
        super(values, coeffs, rawOffset, altOffset, lowerBound, upperBound, icon, xPos, enabled, locked, multiplier, yPos, rawValue, altValue);
    }
}
