/*
 * Declares a sink that takes a byte array and how many of its bytes to use.
 */
package app.probe;

interface PacketWriter {
    void write(byte[] data, int length);
}
