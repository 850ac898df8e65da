package app.probe;

/**
 * Told when a ScanItem's value changes; UltrasoundDevice passes the change on to its channel's
 * listener.
 */
public interface ParamChangeListener {
    void onSettingChanged(ScanItem item);
}
