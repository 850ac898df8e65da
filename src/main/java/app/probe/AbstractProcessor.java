/*
 * Empty abstract base type with only a package-private no-argument constructor.
 */
package app.probe;

abstract class AbstractProcessor {

    AbstractProcessor() {
    }
}
