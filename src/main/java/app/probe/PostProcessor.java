package app.probe;

/**
 * A step a B frame passes before it is stored in b_data. NONE passes it on unchanged.
 */
interface PostProcessor {
    PostProcessor NONE = new PostProcessor() {
        @Override
        public byte[] process(byte[] data) {
            return data;
        }
    };

    byte[] process(byte[] data);
}
