// Stand-in for the probe maker's measurement library (com.sonoptek.measurekit), which no registry serves.
// Cardiac output measure: VTI and heart rate from one cycle traced along a PW spectrum (cm/s against s).
package com.sonoptek.measurekit;

public class CardiacOutputMeasure extends PulsatilityMeasure
{
    @Override
    protected void compute()
    {
        double[] t = trace(true);
        double span = Math.abs(t[t.length - 1] - t[0]);
        double vti = indices(t, trace(false))[2] * span;
        double hr = 60 / span;
        put("VTI", vti, "cm");
        put("HR", hr, "bpm");
    }
}
