package app.probe;

public class LiveSwitch extends ScanItem implements Toggleable, Readiness {
    public boolean currentState;
    public boolean defaultState;

    /**
     * enabled is forced true only when visible; otherwise the inherited value is kept.
     */
    public LiveSwitch(boolean visible, boolean locked, boolean active) {
        this.name = Setting.SettingKey.LIVE.toString();
        this.visible = visible;
        this.locked = locked;
        this.defaultState = active;
        this.currentState = this.defaultState;
        if (visible) this.enabled = true;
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
        return this.locked ? this.currentState : this.defaultState;
    }

    @Override
    public void setOn(boolean on) {
        // Ignored unless locked. The listener fires only on a real change.
        if (this.locked && this.currentState != on) {
            this.currentState = on;
            if (this.listener != null) {
                this.listener.onSettingChanged(this);
            }
        }
    }

    Toggleable asSwitch() {
        // Returns null for non-locked switches, so callers must check before toggling.
        return this.locked ? this : null;
    }

    public void setDefaultState(final boolean isDefaultState) {
        if (visible) {
            this.defaultState = isDefaultState;
            this.enable();
        }
        if (visible && !locked && listener != null) {
            listener.onSettingChanged(this);
        }
    }
}
