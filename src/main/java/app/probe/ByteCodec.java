/*
 * Declares a two-way byte-array transform with separate encode and decode operations.
 */
package app.probe;

interface ByteCodec
{

    byte[] encode(byte[] data);

     byte[] decode(byte[] data);
}
