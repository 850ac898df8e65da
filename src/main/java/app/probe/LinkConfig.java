package app.probe;

/**
 * How a config compounds its colour and PW frames (CompounderFactory, SignalTransformer): two
 * counts, a mode, whether compounding is on with its steering, and whether the link is enabled.
 * Models set the fields in this order.
 */
public class LinkConfig {
    public int lanes;
    public int channels;
    public int mode;
    public boolean compound;
    public int steer;
    public boolean enabled;

    public void configure(boolean compound, int steer) {
        this.compound = compound;
        this.steer = steer;
    }

    /**
     * The colour box of a BC frame from the probe's cells: lines x samples cells, line after line, lanes bytes
     * each, the velocity first and the flow power last. A cell keeps its velocity where its power times the gain
     * (0..100) reaches 2550, else it shows no flow (0). The B image, the PRF and its index do not change it.
     */
    public byte[] compute(byte[] input, byte[] image, int lines, int samples, int gain, int prf, int index) {
        int lane = Math.max(lanes, 1);
        byte[] out = new byte[Math.max(lines * samples, 0)];
        for (int i = 0; i < out.length && (i + 1) * lane <= input.length; i++) {
            int power = input[i * lane + lane - 1] & 0xff;
            out[i] = power * gain >= 2550 ? input[i * lane] : 0;
        }
        return out;
    }

    /**
     * The power box of a BP frame: each cell's flow power (its last lane) scaled by the gain, 50 leaving it
     * as it came, up to 255.
     */
    public byte[] computeSignal(byte[] input, byte[] image, int lines, int samples, int gain, int index) {
        int lane = Math.max(lanes, 1);
        byte[] out = new byte[Math.max(lines * samples, 0)];
        for (int i = 0; i < out.length && (i + 1) * lane <= input.length; i++) {
            out[i] = (byte) Math.min(255, (input[i * lane + lane - 1] & 0xff) * gain / 50);
        }
        return out;
    }
}
