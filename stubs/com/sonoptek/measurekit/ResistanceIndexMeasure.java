// Stand-in for the probe maker's measurement library (com.sonoptek.measurekit), which no registry serves.
// The resistance index from two points of a PW spectrum: the peak systolic and end diastolic velocities.
package com.sonoptek.measurekit;

public class ResistanceIndexMeasure extends Measurement
{
    @Override
    public int getPointCount()
    {
        return 2;
    }

    @Override
    protected void compute()
    {
        double ps = Math.max(Math.abs(uy(0)), Math.abs(uy(1))), ed = Math.min(Math.abs(uy(0)), Math.abs(uy(1)));
        put("RI", (ps - ed) / ps, "");
        put("PS", ps, unitY);
        put("ED", ed, unitY);
    }
}
