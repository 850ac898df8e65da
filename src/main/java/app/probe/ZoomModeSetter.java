package app.probe;

/**
 * Holds one graph, the ZOOM_DEFAULT graph (the PW volume), observing ZOOM.
 */
public class ZoomModeSetter extends ParamSetter {
}
