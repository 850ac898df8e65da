// Stand-in for the probe maker's measurement library (com.sonoptek.measurekit), which no registry serves.
// The automatic PW trace: the envelope cut into cycles at its systolic peaks (VesselFlow.findPeak); PS, ED, RI, PI, TAMV averaged over the cycles, and the heart rate.
package com.sonoptek.measurekit;

public class PwTraceMeasure extends PwCurveMeasure
{
    private int[] peaks = new int[0];
    private float deviation;

    /** The lines of the systolic peaks, in order. */
    public void setPeak(int[] peaks)
    {
        this.peaks = peaks == null ? new int[0] : peaks;
    }

    /** The spread of the peaks, in rows. */
    public void setDeviation(float rows)
    {
        deviation = rows;
    }

    @Override
    protected void compute()
    {
        int cycles = Math.max(1, peaks.length - 1);
        double[] sum = new double[5];
        for (int k = 0; k < cycles; k++) {
            int from = peaks.length > 1 ? peaks[k] : 0, to = peaks.length > 1 ? peaks[k + 1] : curve.length;
            double[] r = PulsatilityMeasure.indices(range(from, to, true), range(from, to, false));
            for (int i = 0; i < 5; i++)
                sum[i] += r[i] / cycles;
        }
        put("PS", sum[0], unitY);
        put("ED", sum[1], unitY);
        put("RI", sum[3], "");
        put("PI", sum[4], "");
        put("TAMV", sum[2], unitY);
        if (peaks.length > 1)
            put("HR", 60 / ((peaks[peaks.length - 1] - peaks[0]) * pixelsPerLine * scaleX / cycles), "bpm");
        if (deviation > 0)
            put("SD", deviation * pixelsPerRow * scaleY, unitY);
    }
}
