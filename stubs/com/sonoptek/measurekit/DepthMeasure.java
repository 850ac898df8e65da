// Stand-in for the probe maker's measurement library (com.sonoptek.measurekit), which no registry serves.
// The depth of one point below the image origin (the skin line).
package com.sonoptek.measurekit;

public class DepthMeasure extends Measurement
{
    @Override
    public int getPointCount()
    {
        return 1;
    }

    @Override
    protected void compute()
    {
        put("Depth", -uy(0), unitY);
    }
}
