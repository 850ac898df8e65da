// Stand-in for the probe maker's measurement library (com.sonoptek.measurekit), which no registry serves.
// A straight line between two points, and its length.
package com.sonoptek.measurekit;

public class LineMeasure extends Measurement
{
    @Override
    public int getPointCount()
    {
        return 2;
    }

    protected String label()
    {
        return "L";
    }

    @Override
    protected void compute()
    {
        put(label(), dist(0, 1), unitX);
    }
}
