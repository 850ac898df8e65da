package app.probe;

/**
 * A session whose settings ProbeCallbackHolder applies after the probe reports its ports (getSetting,
 * applySettings). No session implements it: ProbeCallbackHolder is never made.
 */
interface SettingsDevice {
    Setting getSetting(String key);

    void applySettings();
}
