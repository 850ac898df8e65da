/*
 * Empty abstract base type; UltrasoundDevice holds a group's chosen config as this type.
 */
package app.probe;

abstract class ChannelBase {

}
