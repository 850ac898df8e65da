package app.probe;

/**
 * The frame layout of the UX-2 probes (UX-2H, UX-2CS), whose lines are counted from the other side: their
 * packet builder (PreviewCommandBuilder, FrameBuilder: notifyChange(true, lines)) mirrors the colour box and
 * the PW line it sends, and this renderer turns the B image they send back round, so that line 0 lies on
 * the same side as on the other probes. The colour and power boxes come for the box the builder mirrored,
 * cell for cell in the box's own order, and decode leaves them as they are.
 */
class FrameLayout implements ByteCodec {
    private boolean mirrored;
    private int samples;

    /**
     * Whether the lines come mirrored, for a frame of lines x samples (the colour modes' B image).
     */
    void configureLines(boolean mirrored, int lines, int samples) {
        this.mirrored = mirrored;
        this.samples = samples;
    }

    /**
     * Whether the lines come mirrored, for frames of any number of lines of this many samples (B and BM
     * frames carry 256 lines).
     */
    void configureSamples(boolean mirrored, int samples) {
        this.mirrored = mirrored;
        this.samples = samples;
    }

    /**
     * The B image (line after line, samples bytes a line) with its lines in reverse order; null stays null.
     */
    @Override
    public byte[] encode(byte[] data) {
        if (!mirrored || data == null || samples <= 0) {
            return data;
        }
        byte[] out = new byte[data.length];
        int lines = data.length / samples;
        for (int i = 0; i < lines; i++) {
            System.arraycopy(data, i * samples, out, (lines - 1 - i) * samples, samples);
        }
        return out;
    }

    @Override
    public byte[] decode(byte[] data) {
        return data;
    }
}
