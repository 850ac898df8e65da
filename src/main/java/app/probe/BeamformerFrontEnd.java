package app.probe;

import java.util.List;

/**
 * The TRANSDUCER item: selects one of the probe's ProbeNodes. requestedLevel is the user's choice
 * (visible items), appliedLevel the one the probe reports (locked items).
 */
public class BeamformerFrontEnd extends ScanItem implements IndexedSelection, IntCallback {
    public List targets;
    public int requestedLevel;
    public int appliedLevel;
    private final byte[] portStates = new byte[2];

    public BeamformerFrontEnd(boolean visible, boolean locked, List targets, int level) {
        name = SettingKey.TRANSDUCER.toString();
        this.visible = visible;
        this.locked = locked;
        this.targets = targets;
        requestedLevel = level;
        appliedLevel = level;
        if (visible) {
            enabled = true;
        }
    }

    public int getSelectedIndex() {
        return locked ? appliedLevel : requestedLevel;
    }

    @Override
    public int selectedIndex() {
        return getSelectedIndex();
    }

    public int getCount() {
        return targets == null ? 0 : targets.size();
    }

    public int getLow() {
        return 0;
    }

    public int getHigh() {
        return getCount() - 1;
    }

    public String nameOf(int position) {
        return ((ProbeNode) targets.get(position)).name;
    }

    /**
     * The user selects a transducer. Out-of-range indices are ignored.
     */
    public void applyLevel(int level) {
        if (level < getLow() || level > getHigh()) {
            return;
        }
        if (visible) {
            requestedLevel = level;
            enable();
            notifyObservers();
        }
        if (visible && !locked && listener != null) {
            listener.onSettingChanged(this);
        }
    }

    /**
     * The probe reports its transducer; only locked items take it.
     */
    @Override
    public void accept(int level) {
        if (appliedLevel == level || level < getLow() || level > getHigh()) {
            return;
        }
        appliedLevel = level;
        notifyObservers();
        if (listener != null) {
            listener.onSettingChanged(this);
        }
    }

    /**
     * The callback for the probe's reported transducer, or null when the user chooses it.
     */
    public IntCallback getRange() {
        return locked ? this : null;
    }

    /**
     * Subclasses that read a code from the hardware read it again here.
     */
    public void refresh() {
    }

    /**
     * Dual-port probes: the state byte each port reports, and the port to switch to.
     */
    public void setPortState(int port, byte state) {
        portStates[port] = state;
    }

    public int getActivePort() {
        return getSelectedIndex();
    }

    public void selectPort(int port) {
        requestedLevel = port;
        accept(port);
    }

    @Override
    public void copyFrom(Setting source) {
        if (source == null || source == this) {
            return;
        }
        BeamformerFrontEnd other = (BeamformerFrontEnd) source;
        if (visible && other.visible && other.requestedLevel >= getLow() && other.requestedLevel <= getHigh()) {
            requestedLevel = other.requestedLevel;
        }
        if (locked && other.locked && other.appliedLevel >= getLow() && other.appliedLevel <= getHigh()) {
            appliedLevel = other.appliedLevel;
        }
        enable();
    }
}
