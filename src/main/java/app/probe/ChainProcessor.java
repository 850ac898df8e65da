package app.probe;

import java.util.List;

/**
 * The BUILD_IN_PA item: whether a transducer runs on its built-in power amplifier config instead
 * of the default one.
 */
public class ChainProcessor extends ScanItem {
    public List configs;
    private boolean on;

    public ChainProcessor(boolean visible, boolean locked, List configs, boolean on) {
        name = SettingKey.BUILD_IN_PA.toString();
        this.visible = visible;
        this.locked = locked;
        this.configs = configs;
        this.on = on;
        if (visible) {
            enabled = true;
        }
    }

    /**
     * Whether the built-in PA config is selected.
     */
    public boolean isSelected() {
        return on;
    }

    @Override
    public void copyFrom(Setting source) {
        if (source == null || source == this) {
            return;
        }
        ChainProcessor other = (ChainProcessor) source;
        if (visible && other.visible) {
            on = other.on;
        }
        enable();
    }
}
