// Stand-in for the probe maker's measurement library (com.sonoptek.measurekit), which no registry serves.
// The time between two points of a sweep (M or PW).
package com.sonoptek.measurekit;

public class TimeMeasure extends Measurement
{
    @Override
    public int getPointCount()
    {
        return 2;
    }

    /** Seconds per pixel across. */
    protected double timeScale()
    {
        return scaleX;
    }

    protected double span()
    {
        return Math.abs(points.get(1).x - points.get(0).x) * timeScale();
    }

    @Override
    protected void compute()
    {
        put("T", span(), unitX);
    }
}
