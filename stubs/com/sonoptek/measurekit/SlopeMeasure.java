// Stand-in for the probe maker's measurement library (com.sonoptek.measurekit), which no registry serves.
// The slope between two points of a sweep: the change down per second.
package com.sonoptek.measurekit;

public class SlopeMeasure extends Measurement
{
    @Override
    public int getPointCount()
    {
        return 2;
    }

    protected double slope()
    {
        return (uy(1) - uy(0)) / (ux(1) - ux(0));
    }

    @Override
    protected void compute()
    {
        put("Slope", slope(), unitY + "/s");
    }
}
