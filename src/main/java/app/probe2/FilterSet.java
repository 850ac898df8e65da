package app.probe2;

/**
 * The compounding filter of one zoom level for frames of width lines by height samples: combine
 * merges three frames into their mean, applyGain scales a frame by the set gain, decode drops the
 * samples under a reject level.
 */
public class FilterSet {
    protected int width;
    protected int height;
    protected float variance;
    protected float amplitude;
    protected float levelGain;
    protected float gain = 1.0f;
    protected int depth;

    public FilterSet(int width, int height, float variance, float amplitude, float levelGain) {
        this.width = width;
        this.height = height;
        this.variance = variance;
        this.amplitude = amplitude;
        this.levelGain = levelGain;
    }

    public byte[] combine(byte[] a, byte[] b, byte[] c) {
        if (a == null || b == null || c == null) {
            return null;
        }
        int n = Math.min(a.length, Math.min(b.length, c.length));
        byte[] out = new byte[n];
        for (int i = 0; i < n; i++) {
            out[i] = (byte) (((a[i] & 255) + (b[i] & 255) + (c[i] & 255)) / 3);
        }
        return out;
    }

    public void setGain(float gain, int depth) {
        this.gain = gain;
        this.depth = depth;
    }

    public byte[] applyGain(byte[] frame) {
        if (frame == null) {
            return null;
        }
        byte[] out = new byte[frame.length];
        for (int i = 0; i < frame.length; i++) {
            out[i] = (byte) Math.min(255, Math.round((frame[i] & 255) * gain));
        }
        return out;
    }

    public byte[] decode(byte[] frame, int level) {
        byte[] out = new byte[frame.length];
        for (int i = 0; i < frame.length; i++) {
            out[i] = (frame[i] & 255) < level ? 0 : frame[i];
        }
        return out;
    }
}
