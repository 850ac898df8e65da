package app.probe;

/**
 * Keys of the harmonic-off and harmonic-on graphs of a HarmonicSetter.
 */
public enum HarmonicSwitchParam {
    HARMONIC_OFF("harmonic_off"),
    HARMONIC_ON("harmonic_on");

    private final String label;

    private HarmonicSwitchParam(String label) {
        this.label = label;
    }

    public String toString() {
        return this.label;
    }
}
