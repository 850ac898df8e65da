/*
 * Holds a float angle under the PW angle setting name; changing it notifies the attached listener,
 * if any, with this item.
 */
package app.probe;

public class AngleParameter extends ScanItem {
    private float angle;

    public AngleParameter(float angle) {
        this.name = Setting.PwParam.PW_ANGLE.toString();
        this.angle = angle;
    }

    public float getAngle() {
        return angle;
    }

    public void setAngle(float angle) {
        this.angle = angle;
        if (listener != null) {
            listener.onSettingChanged(this);
        }
    }
}
