// Stand-in for the probe maker's measurement library (com.sonoptek.measurekit), which no registry serves.
// The pulsatility index of one cycle traced along a PW spectrum's envelope.
package com.sonoptek.measurekit;

public class PulsatilityMeasure extends Measurement
{
    @Override
    public int getPointCount()
    {
        return -1;
    }

    /**
     * Of velocities v at times t: peak (PS), lowest (ED), time-averaged mean (TAMV), RI = (PS - ED) / PS
     * and PI = (PS - ED) / TAMV, all of the speeds.
     */
    static double[] indices(double[] t, double[] v)
    {
        double ps = 0, ed = Double.MAX_VALUE, area = 0, sum = 0;
        for (int i = 0; i < v.length; i++) {
            ps = Math.max(ps, Math.abs(v[i]));
            ed = Math.min(ed, Math.abs(v[i]));
            sum += Math.abs(v[i]);
            if (i > 0)
                area += (Math.abs(v[i]) + Math.abs(v[i - 1])) / 2 * Math.abs(t[i] - t[i - 1]);
        }
        double span = Math.abs(t[t.length - 1] - t[0]);
        double mean = span > 0 ? area / span : sum / v.length;
        return new double[] {ps, ed, mean, (ps - ed) / ps, (ps - ed) / mean};
    }

    protected double[] trace(boolean time)
    {
        double[] out = new double[points.size()];
        for (int i = 0; i < out.length; i++)
            out[i] = time ? ux(i) : uy(i);
        return out;
    }

    @Override
    protected void compute()
    {
        double[] r = indices(trace(true), trace(false));
        put("PI", r[4], "");
        put("RI", r[3], "");
        put("PS", r[0], unitY);
        put("ED", r[1], unitY);
        put("TAMV", r[2], unitY);
    }
}
