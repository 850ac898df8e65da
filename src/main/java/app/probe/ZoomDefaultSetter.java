package app.probe;

/**
 * Holds one graph, the PWFOCUS_DEFAULT graph (the PW focus), observing the PW volume.
 */
public class ZoomDefaultSetter extends ParamSetter {
}
