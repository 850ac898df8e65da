package app.probe;

/**
 * Key of the colour focus graph of a ZoomSetter.
 */
public enum FocusParam {
    FOCUS_DEFAULT("focus_default");

    private final String label;

    private FocusParam(String label) {
        this.label = label;
    }

    public String toString() {
        return this.label;
    }
}
