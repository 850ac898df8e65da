package app.probe;

/**
 * Key of the PW focus graphs of a ZoomDefaultSetter and a PwFocusSetter.
 */
public enum PwFocusParam {
    PWFOCUS_DEFAULT("pwfocus_default");

    private final String label;

    private PwFocusParam(String label) {
        this.label = label;
    }

    public String toString() {
        return this.label;
    }
}
