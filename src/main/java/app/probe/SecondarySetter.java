package app.probe;

/**
 * The harmonic switch of the PW mode, observing its compressor and the PW volume.
 */
public class SecondarySetter extends HarmonicSetter {
}
