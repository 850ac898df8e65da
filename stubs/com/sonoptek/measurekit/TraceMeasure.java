// Stand-in for the probe maker's measurement library (com.sonoptek.measurekit), which no registry serves.
// A traced line of any number of points, ended by finish(); its length.
package com.sonoptek.measurekit;

public class TraceMeasure extends Measurement
{
    @Override
    public int getPointCount()
    {
        return -1;
    }

    @Override
    protected void compute()
    {
        double len = 0;
        for (int i = 1; i < points.size(); i++)
            len += dist(i - 1, i);
        put("Trace", len, unitX);
    }
}
