/*
 * Contract that accepts a byte array and a count of bytes to send.
 */
package app.probe;

interface PacketSink {
   void send(byte[] data, int length);
}
