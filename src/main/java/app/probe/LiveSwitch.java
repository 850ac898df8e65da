package app.probe;

public class LiveSwitch extends ScanItem implements Toggleable, Readiness {
    public boolean currentState;
    public boolean defaultState;

    /**
     * active is forced true only when enabled; otherwise the inherited value is kept.
     */
    public LiveSwitch(boolean enabled, boolean interactive, boolean active) {
        this.name = Setting.SettingKey.LIVE.toString();
        this.enabled = enabled;
        this.interactive = interactive;
        this.defaultState = active;
        this.currentState = this.defaultState;
        if (enabled) this.active = true;
    }

    public boolean getDefaultState() {
        return this.defaultState;
    }

    public boolean getCurrentState() {
        return this.currentState;
    }

    @Override
    public boolean isReady() {
        // Interactive switches report the live state, and others report the default.
        return this.interactive ? this.currentState : this.defaultState;
    }

    @Override
    public void setOn(boolean active) {
        // Ignored unless interactive. The listener fires only on a real change.
        if (this.interactive && this.currentState != active) {
            this.currentState = active;
            if (this.listener != null) {
                this.listener.onChanged(this);
            }
        }
    }

    Toggleable asSwitch() {
        // Returns null for non-interactive switches, so callers must check before toggling.
        return this.interactive ? this : null;
    }

    public void setDefaultState(final boolean isDefaultState) {
        if (enabled) {
            this.defaultState = isDefaultState;
            this.update();
        }
        if (enabled && !interactive && listener != null) {
            listener.onChanged(this);
        }
    }
}
