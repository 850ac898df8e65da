/*
 * Holds a beam steering setting. It stores the latest steering angle and inversion, snaps the
 * angle to the nearest usable entry of a preset table, and notifies a listener after a change. The
 * constructor saves the starting angle and inversion as a baseline, and while locked the getters
 * report that baseline instead of the live values. updateAngle is the method here that changes the
 * live state: it overwrites it, picks a preset, enables the item, and then notifies.
 */
package app.probe;

public class BeamSteering extends ScanItem {
    float angle;
    int[] angleValues;
    float initialAngle;
    boolean initialInverted;
    boolean inverted;
    float mirroredAngle;
    float offsetAngle;
    float rangeEnd;
    float rangeStart;
    float rawAngle;
    int selectedIndex;
    float selectedValue;
    float spanAngle;

    /**
     * enabled is set to true only for a visible item; a hidden one keeps whatever enabled value it
     * already had.
     */
    public BeamSteering(float rangeStart, float rangeEnd, int[] angleValues, float offsetAngle, float spanAngle, boolean visible, boolean locked, boolean inverted, float angle) {
        this.name = Setting.ImageFeature.BIOPSY_ENHANCE.toString();
        this.visible = visible;
        this.locked = locked;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.angleValues = angleValues;
        this.offsetAngle = offsetAngle;
        this.spanAngle = spanAngle;
        this.inverted = inverted;
        this.angle = angle;
        this.initialInverted = inverted;
        this.initialAngle = angle;
        if (visible) {
            this.enabled = true;
        }
    }

    public boolean isInverted() {
        // A locked item reports the constructor's value, so any updateAngle calls made while
        // locked stay hidden until the lock is cleared.
        return this.locked ? this.initialInverted : this.inverted;
    }

    public float getAngle() {
        return this.locked ? this.initialAngle : this.angle;
    }

    public float getSteeredAngle() {
        return this.locked ? this.mirroredAngle : this.rawAngle;
    }

    public boolean isFlipped() {
        return this.inverted;
    }

    public float getSelectedIndex() {
        return this.selectedIndex;
    }

    public void updateAngle(boolean inverted, float angle, float rawAngle) {
        if (this.visible) {
            this.inverted = inverted;
            this.angle = angle;
            this.rawAngle = rawAngle;
            // This gives the angle's distance from 90 degrees, so -30 and 30 both give 60, and 0
            // gives 90.
            float abs = angle < 0.0f ? Math.abs(90.0f + angle) : 90.0f - angle;
            float minDiff = 100.0f;
            int bestIndex = 0;
            // Closest preset by magnitude among those whose sign differs from the angle's
            for (int i = 0; i < this.angleValues.length; i++) {
                float value = this.angleValues[i];
                // A preset qualifies when its product with the angle is not positive. With angle
                // -30 and presets {-60, 45, 60}, only 45 and 60 qualify; their diffs from 60 are
                // 15 and 0, so index 2 wins. A zero angle lets every preset qualify.
                if (!(angle * value > 0.0f)) {
                    float diff = Math.abs(Math.abs(value) - abs);
                    if (diff < minDiff) {
                        bestIndex = i;
                        minDiff = diff;
                    }
                }
            }
            // If no preset comes within 100, index 0 is kept. An empty angleValues throws
            // ArrayIndexOutOfBoundsException here.
            this.selectedValue = this.angleValues[bestIndex];
            this.selectedIndex = bestIndex;
            enable();
        }
        // A locked or hidden item updates silently, and a null listener is skipped.
        if (this.visible && !this.locked) {
            ParamChangeListener paramChangeListener = this.listener;
            if (paramChangeListener != null) {
                paramChangeListener.onSettingChanged(this);
            }
        }
    }
}
