package app.probe;

import java.util.Arrays;

/**
 * The MODE item: the scan mode (a Setting.ScanMode label) out of the modes the probe offers.
 */
public class ModeSelectStage extends ScanItem {
    private final String[] modes;
    private String mode;

    public ModeSelectStage(String[] modes, boolean visible, boolean locked, String mode) {
        name = SettingKey.MODE.toString();
        this.modes = modes;
        this.visible = visible;
        this.locked = locked;
        this.mode = mode;
        if (visible) {
            enabled = true;
        }
    }

    public String getMode() {
        return mode;
    }

    public String[] getModes() {
        return modes;
    }

    /**
     * Modes the probe does not offer are ignored. Observers (the mode subgraphs' setter) hear of
     * the change before the listener.
     */
    public void setMode(String mode) {
        if (!Arrays.asList(modes).contains(mode)) {
            return;
        }
        if (visible) {
            this.mode = mode;
            enable();
            notifyObservers();
        }
        if (visible && !locked && listener != null) {
            listener.onSettingChanged(this);
        }
    }

    @Override
    public String getValue() {
        return mode;
    }

    @Override
    public void copyFrom(Setting source) {
        if (source == null || source == this) {
            return;
        }
        ModeSelectStage other = (ModeSelectStage) source;
        if (visible && other.visible && Arrays.asList(modes).contains(other.mode)) {
            mode = other.mode;
        }
        enable();
    }
}
