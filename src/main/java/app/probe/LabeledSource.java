/*
 * Abstract base whose subclasses supply a text label through getLabel.
 */
package app.probe;

public abstract class LabeledSource {
    public abstract String getLabel();
}
