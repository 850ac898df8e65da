/*
 * Empty package-private abstract base type with no members or behaviour.
 */
package app.probe;

abstract class BaseComponent {}
