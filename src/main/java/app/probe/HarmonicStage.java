package app.probe;

/**
 * A FOCUS item: the focus curves of one harmonic state and the selected focus. The stages built
 * between two calls of reset() share their selection, so the harmonic-off and harmonic-on stage of
 * one pair keep the same focus when harmonic imaging is switched.
 */
public class HarmonicStage extends ScanItem {
    private static int[] shared = new int[1];

    private final float[][] curves;
    private final int min;
    private final int max;
    private final int[] index;

    public HarmonicStage(float[][] curves, int min, int max, boolean visible, boolean locked, int index) {
        name = ImageFeature.FOCUS.toString();
        this.curves = curves;
        this.min = min;
        this.max = max;
        this.visible = visible;
        this.locked = locked;
        this.index = shared;
        this.index[0] = index;
        if (visible) {
            enabled = true;
        }
    }

    /**
     * Stages built after this call start a new shared selection.
     */
    public static void reset() {
        shared = new int[1];
    }

    public int getIndex() {
        return index[0];
    }

    public float[] valueAt(int i) {
        return (i < 0 || i >= curves.length) ? null : curves[i];
    }

    /**
     * Indices outside min..max are ignored.
     */
    public void setIndex(int i) {
        if (i < min || i > max) {
            return;
        }
        if (visible) {
            index[0] = i;
            enable();
            notifyObservers();
        }
        if (visible && !locked && listener != null) {
            listener.onSettingChanged(this);
        }
    }

    @Override
    public Integer getValue() {
        return index[0];
    }
}
