package app.probe;

/**
 * Key of the PW volume graph of a ZoomModeSetter.
 */
public enum ZoomDefaultParam {
    ZOOM_DEFAULT("zoom_default");

    private final String label;

    private ZoomDefaultParam(String label) {
        this.label = label;
    }

    public String toString() {
        return this.label;
    }
}
