/*
 * Single operation: setOn switches whatever implements it on or off.
 */
package app.probe;

interface Toggleable {
    void setOn(boolean on);
}
