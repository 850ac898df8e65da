package app.probe;

/**
 * The renderer a frame processor starts with.
 */
class CodecDefaults {
    /**
     * Leaves the bytes as they are both ways.
     */
    static final ByteCodec IDENTITY = new ByteCodec() {
        @Override
        public byte[] encode(byte[] data) {
            return data;
        }

        @Override
        public byte[] decode(byte[] data) {
            return data;
        }
    };
}
