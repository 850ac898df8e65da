/*
 * Single-method callback that hands one int value to accept.
 */
package app.probe;

public interface IntCallback {
    void accept(int RUNTIME_CHANNEL);
}
