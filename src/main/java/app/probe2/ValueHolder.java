/*
 * Abstract holder of a public int value; subclasses define how setValue updates it.
 */
package app.probe2;

public abstract class ValueHolder
{
    public int value;

    public abstract void setValue(int i);
}
