package app.probe;

/**
 * Holds one graph, the PWFOCUS_DEFAULT graph (the PW frequency), observing the PW focus.
 */
public class PwFocusSetter extends ParamSetter {
}
