package app.probe;

// Magnetic calibration setting holding two copies of the calibration data.

public class MagneticCalibration extends ScanItem {

    // --- Fields ---

    // Calibration data, copied from another item when visible
    public byte[] calibrationData;
    // Second copy, initialised from the same data and copied from another item when locked
    public byte[] fallbackData;

    public MagneticCalibration(boolean visible, boolean locked, byte[] calibrationData) {
        name = Setting.SettingKey.MAGNETIC_CALIBRATION_SET.toString();
        this.visible = visible;
        this.locked = locked;
        this.calibrationData = calibrationData;
        // Both fields start as the same array, not copies. Writing into one array shows through
        // the other until copyFrom replaces either.
        fallbackData = calibrationData;
        if (visible) {
            enabled = true;
        }
    }

    // --- Methods ---

    // Copy the data from another calibration item where both sides have the matching flag
    @Override
    public void copyFrom(Setting source) {
        if (source != null) {
            // A source of another Setting type fails this cast with ClassCastException.
            MagneticCalibration src = (MagneticCalibration) source;
            if (visible && src.visible) {
                calibrationData = src.calibrationData;
            }
            if (locked && src.locked) {
                fallbackData = src.fallbackData;
            }
            // Runs for any non-null source, even when neither flag pair matched and nothing was
            // copied.
            enable();
        }
    }

    public byte[] getCalibrationData() {
        return calibrationData;
    }
}
