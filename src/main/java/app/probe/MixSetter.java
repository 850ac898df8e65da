package app.probe;

/**
 * The harmonic switch of the colour modes, observing their compressor, ZOOM and the colour box.
 */
public class MixSetter extends HarmonicSetter {
}
