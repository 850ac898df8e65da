package app.probe;

public class PaddedBox extends ChannelSetting {
    @Override
    public void setTarget(int targetIndex) {
        // When disabled the call is ignored. target and altRaw always receive the same index.
        if (this.enabled) {
            this.target = targetIndex;
            this.altRaw = targetIndex;
            this.update();
        }
        // Recalculation and notification happen only for non-interactive settings, and only after
        // update has run.
        if (this.enabled && !this.interactive) {
            this.recalculate();
            if (this.listener != null) {
                this.listener.onChanged(this);
            }
        }
    }

    @Override
    public void setRawValue(int newRawValue) {
        if (this.enabled) {
            this.rawValue = newRawValue;
            this.rawIndex = newRawValue;
            this.update();
        }
        if (this.enabled && !this.interactive) {
            this.recalculate();
            if (this.listener != null) {
                this.listener.onChanged(this);
            }
        }
    }

    @Override
    public void setValue(int newValue) {
        if (this.enabled) {
            this.value = newValue;
            this.altIndex = newValue;
            this.update();
        }
        // Unlike the other setters, this path skips recalculate.
        if (this.enabled && !this.interactive) {
            if (this.listener != null) {
                this.listener.onChanged(this);
            }
        }
    }

    public PaddedBox(int[] values, float[] coeffs, int rawOffset, int altOffset, int lowerBound, int upperBound, int icon, int xPos, boolean enabled, boolean locked, float multiplier, int yPos, int rawValue, int altValue) {
        super(values, coeffs, rawOffset, altOffset, lowerBound, upperBound, icon, xPos, enabled, locked, multiplier, yPos, rawValue, altValue);
    }
}
