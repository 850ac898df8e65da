package app.probe;

/**
 * Packs a packet built as ints (one per byte, 0..255) into its bytes.
 */
class FrameCodec {
    static byte[] encode(int[] packet) {
        byte[] bytes = new byte[packet.length];
        for (int i = 0; i < packet.length; i++) {
            bytes[i] = (byte) packet[i];
        }
        return bytes;
    }
}
