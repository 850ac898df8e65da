/*
 * Single-method interface through which an object reports whether it is ready.
 */
package app.probe;

public interface Readiness {
    boolean isReady();
}
