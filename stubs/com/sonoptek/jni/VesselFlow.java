// Stand-in for the probe maker's native vessel-flow library (libVesselFlow), which no registry serves.
// It computes what the library is called for: the envelope (maximum velocity) of a PW spectrum, the
// systolic peaks of that envelope and their spread. findPeak and findSD read the last GenCurve's curve.
package com.sonoptek.jni;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class VesselFlow
{
    private static int[] curve = new int[0];

    private VesselFlow() {}

    /**
     * The envelope of a spectrum of lines of 128 rows (intensities as bytes, taken unsigned), one value a
     * line: the outermost row from the zero row {@code baseline} whose intensity stands out of the noise,
     * as a signed count of rows (positive above the zero row). The side of the zero row with more signal
     * decides the sign for the whole spectrum. Null when there is not one whole line.
     */
    public static int[] GenCurve(int[] data, int length, int baseline)
    {
        int lines = Math.min(length, data.length) / 128;
        if (lines == 0)
            return null;
        int[] sorted = new int[lines * 128];
        int max = 0;
        for (int i = 0; i < sorted.length; i++) {
            sorted[i] = data[i] & 0xff;
            max = Math.max(max, sorted[i]);
        }
        Arrays.sort(sorted);
        int noise = sorted[sorted.length / 2];
        int threshold = noise + Math.max(1, (max - noise) / 4);
        long above = 0, below = 0;
        for (int i = 0; i < lines * 128; i++) {
            if ((data[i] & 0xff) >= threshold) {
                if (i % 128 < baseline) above++;
                else if (i % 128 > baseline) below++;
            }
        }
        int[] env = new int[lines];
        for (int k = 0; k < lines; k++) {
            int base = k * 128;
            if (above >= below) {
                for (int row = 0; row < baseline; row++) {
                    if ((data[base + row] & 0xff) >= threshold) { env[k] = baseline - row; break; }
                }
            } else {
                for (int row = 127; row > baseline; row--) {
                    if ((data[base + row] & 0xff) >= threshold) { env[k] = baseline - row; break; }
                }
            }
        }
        curve = new int[lines];
        for (int k = 0; k < lines; k++) {   // median of three: one stray line does not make a peak
            if (k == 0 || k == lines - 1) curve[k] = env[k];
            else curve[k] = Math.max(Math.min(env[k - 1], env[k]), Math.min(Math.max(env[k - 1], env[k]), env[k + 1]));
        }
        return curve.clone();
    }

    /** The lines of the last curve's systolic peaks: the highest line of each run above 60% of its range. */
    public static int[] findPeak()
    {
        int sum = 0;
        for (int v : curve) sum += Integer.signum(v);
        int sign = sum < 0 ? -1 : 1;
        int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
        for (int v : curve) {
            lo = Math.min(lo, sign * v);
            hi = Math.max(hi, sign * v);
        }
        List<Integer> peaks = new ArrayList<>();
        float threshold = lo + 0.6f * (hi - lo);
        int best = -1;
        for (int k = 0; hi > lo && k <= curve.length; k++) {
            if (k < curve.length && sign * curve[k] >= threshold) {
                if (best < 0 || sign * curve[k] > sign * curve[best]) best = k;
            } else if (best >= 0) {
                peaks.add(best);
                best = -1;
            }
        }
        int[] out = new int[peaks.size()];
        for (int i = 0; i < out.length; i++) out[i] = peaks.get(i);
        return out;
    }

    /** The standard deviation of the last curve's peak values, in rows; 0 with fewer than two peaks. */
    public static float findSD()
    {
        int[] peaks = findPeak();
        if (peaks.length < 2)
            return 0f;
        double sum = 0, sq = 0;
        for (int p : peaks) {
            sum += Math.abs(curve[p]);
            sq += (double) curve[p] * curve[p];
        }
        double mean = sum / peaks.length;
        return (float) Math.sqrt(Math.max(0, sq / peaks.length - mean * mean));
    }
}
