// Stand-in for the probe maker's measurement library (com.sonoptek.measurekit), which no registry serves.
// Cardiac output from one cycle traced along a PW spectrum (cm/s against s) and the outflow diameter.
package com.sonoptek.measurekit;

public class CardiacOutputMeasure extends PulsatilityMeasure
{
    private double diameter = Double.NaN;

    /** The outflow tract's diameter, in mm; without it only VTI and HR are given. */
    public void setDiameter(double mm)
    {
        diameter = mm;
    }

    @Override
    protected void compute()
    {
        double[] t = trace(true);
        double span = Math.abs(t[t.length - 1] - t[0]);
        double vti = indices(t, trace(false))[2] * span;
        double hr = 60 / span;
        put("VTI", vti, "cm");
        put("HR", hr, "bpm");
        if (!Double.isNaN(diameter))
            put("CO", vti * Math.PI * Math.pow(diameter / 20, 2) * hr / 1000, "L/min");
    }
}
