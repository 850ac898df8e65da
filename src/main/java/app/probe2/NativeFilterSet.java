package app.probe2;

/**
 * The filter set of FrameCombiner's native mode, here on the Java FilterSet.
 */
public class NativeFilterSet extends FilterSet {
    public NativeFilterSet(int width, int height, double variance, double amplitude, double weight, float levelGain) {
        super(width, height, (float) variance, (float) amplitude, levelGain);
    }
}
