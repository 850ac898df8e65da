package app.probe2;

/**
 * The parser a ProbeConnection reads its image stream with: the 525-byte packet reassembly of
 * FrameBuffer over frames of 128 blocks, the line count of the probes that attach one.
 */
public class RawData extends FrameBuffer {
    public RawData() {
        super(128, 0);
    }
}
