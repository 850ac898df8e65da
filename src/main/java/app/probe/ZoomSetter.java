package app.probe;

/**
 * Holds one graph, the FOCUS_DEFAULT graph of the colour box, observing the colour box and ZOOM.
 */
public class ZoomSetter extends ParamSetter {
}
