// Stand-in for the probe maker's measurement library (com.sonoptek.measurekit), which no registry serves.
// The velocity at one point of a PW spectrum: its height above the zero line.
package com.sonoptek.measurekit;

public class VelocityMeasure extends Measurement
{
    @Override
    public int getPointCount()
    {
        return 1;
    }

    @Override
    protected void compute()
    {
        put("V", uy(0), unitY);
    }
}
