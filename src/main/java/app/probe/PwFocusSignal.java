/*
 * Holds a float matrix with a width and height, plus two integer values: one for normal use and
 * one for the biopsy case. The inherited locked flag decides which of the two getCurrent returns.
 * The inherited visible flag gates writes to the normal value, and locked gates writes to the
 * biopsy value, both in copyFrom and in setNormal.
 */
package app.probe;

public class PwFocusSignal extends ScanItem {
    private float[][] matrix;
    private int width;
    private int height;
    private int normalValue;
    private int biopsyValue;

    public PwFocusSignal(float[][] mat, int scanRow, int image_index, boolean isMul, boolean isBiopsy, int value) {
        this.name = Setting.PwParam.PW_FOCUS.toString();
        this.matrix = mat;
        this.width = scanRow;
        this.height = image_index;
        this.visible = isMul;
        this.locked = isBiopsy;
        this.normalValue = value;
        this.biopsyValue = value;
        if (isMul) {
            this.enabled = true;
        }
    }

    @Override
    public void copyFrom(Setting other) {
        // The cast fails unless other is a PwFocusSignal; each value is copied only when both
        // sides have the matching flag set.
        if (other != null && other != this) {
            PwFocusSignal signal = (PwFocusSignal) other;
            if (this.visible && signal.visible) {
                this.normalValue = signal.normalValue;
            }
            if (this.locked && signal.locked) {
                this.biopsyValue = signal.biopsyValue;
            }
            enable();
        }
    }

    /**
     * An empty row gives NaN, since total and count both stay 0.
     */
    public float averageRow(int index) {
        float[] row = getRow(index);
        float total = 0.0f;
        float count = 0.0f;
        for (float value : row) {
            total += value;
            count += 1.0f;
        }
        return total / count;
    }

    public int getCurrent() {
        return this.locked ? this.biopsyValue : this.normalValue;
    }

    public float[] getRow(int index) {
        if (index < 0 || index >= this.matrix.length) {
            return null;
        }
        return this.matrix[index];
    }

    public int getHeight() {
        return this.height;
    }

    public int getWidth() {
        return this.width;
    }

    public void setNormal(int value) {
        if (this.visible) {
            this.normalValue = value;
            refresh();
            enable();
        }
        // The listener hears of a normal change only while unlocked, because while locked
        // getCurrent returns the biopsy value instead.
        if (this.visible && !this.locked && this.listener != null) {
            this.listener.onSettingChanged(this);
        }
    }

    void refresh() {
        notifyObservers();
    }
}
