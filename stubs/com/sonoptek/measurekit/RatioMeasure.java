// Stand-in for the probe maker's measurement library (com.sonoptek.measurekit), which no registry serves.
// The ratio of the velocities at two points of a PW spectrum (systolic to diastolic).
package com.sonoptek.measurekit;

public class RatioMeasure extends Measurement
{
    @Override
    public int getPointCount()
    {
        return 2;
    }

    @Override
    protected void compute()
    {
        put("S/D", Math.abs(uy(0) / uy(1)), "");
        put("V1", uy(0), unitY);
        put("V2", uy(1), unitY);
    }
}
