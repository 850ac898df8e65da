package app.probe;

import java.util.List;

// Transducer selector whose level can be set silently (setLevel) or with notification (setLevelNotify).

public class ControlledSequence extends BeamformerFrontEnd {

    public ControlledSequence(boolean visible, boolean enabled, List targets, int defaultLevel) {
        super(visible, enabled, targets, defaultLevel);
    }

    @Override
    public void applyLevel(int level) {
        super.applyLevel(level);
    }

    @Override
    public int getHigh() {
        return super.getHigh();
    }

    @Override
    public int getLow() {
        return super.getLow();
    }

    @Override
    public IntCallback getRange() {
        return super.getRange();
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public String nameOf(int position) {
        return super.nameOf(position);
    }

    // --- Methods ---

    // Set the requested and applied level without notifying
    public void setLevel(int level) {
        // There is no enable() and no listener call, so observers are not told of the change.
        this.requestedLevel = level;
        appliedLevel = level;
    }

    // Set the level when visible, then notify the listener if also enabled
    public void setLevelNotify(int level) {
        // An invisible item ignores the request entirely: the level is unchanged and no
        // notification is sent.
        if (visible) {
            this.requestedLevel = level;
            appliedLevel = level;
            enable();
        }
        if (visible && enabled) {
            // Read the field once so the null check and the call use the same listener.
            ParamChangeListener listener = this.listener;
            if (listener != null) {
                listener.onSettingChanged(this);
            }
        }
    }
}
