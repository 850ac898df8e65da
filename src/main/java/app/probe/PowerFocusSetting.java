/*
 * Holds a power-focus color setting: a table of float rows with depth and width, plus a gain kept
 * in two slots. The live gain follows setGain and copies from visible peers. A saved gain is
 * copied only between locked settings, and getActiveGain reports it while the setting is locked.
 */
package app.probe;

public class PowerFocusSetting extends ScanItem {
    private float[][] rows;
    private int depth;
    private int width;
    private int activeGain;
    private int savedGain;

    public PowerFocusSetting(float[][] rows, int depth, int width, boolean visible, boolean locked, int gain) {
        this.name = ColorParam.COLOR_POWER_FOCUS.toString();
        this.rows = rows;
        this.depth = depth;
        this.width = width;
        this.visible = visible;
        this.locked = locked;
        this.activeGain = gain;
        this.savedGain = gain;
        // Only a visible setting starts enabled; otherwise enabled keeps whatever the base class
        // gave it.
        if (visible) {
            enabled = true;
        }
    }

    @Override
    public void copyFrom(Setting other) {
        if (other == null || other == this) {
            return;
        }
        // Throws ClassCastException if other is any other Setting type.
        PowerFocusSetting pf = (PowerFocusSetting) other;
        if (visible && pf.visible) {
            activeGain = pf.activeGain;
        }
        if (locked && pf.locked) {
            savedGain = pf.savedGain;
        }
        notifyObservers();
        enable();
    }

    @Override
    public Setting resolveVisible() {
        return visible ? this : null;
    }

    public float averageRow(int idx) {
        float[] row = getRow(idx);
        float sum = 0.0f;
        int n = 0;
        for (float v : row) {
            sum += v;
            n++;
        }
        // An empty row gives 0/0, which is NaN in float arithmetic.
        return sum / (float) n;
    }

    public int getActiveGain() {
        return locked ? savedGain : activeGain;
    }

    public float[] getRow(int idx) {
        return (idx < 0 || idx >= rows.length) ? null : rows[idx];
    }

    public int getWidth() {
        return width;
    }

    public int getDepth() {
        return depth;
    }

    public void setGain(int gain) {
        if (visible) {
            this.activeGain = gain;
            notifyObservers();
            enable();
        }
        // Observers hear every visible change, but the listener is told only when the setting is
        // also unlocked.
        if (visible && !locked && listener != null) {
            listener.onSettingChanged(this);
        }
    }
}
