/*
 * Turns a value and a status word into a float; ConfigHolder calls it with zoom and status word.
 */
package app.probe;

interface GainFunction {
    public abstract float gainAt(int value, int flags);
}
