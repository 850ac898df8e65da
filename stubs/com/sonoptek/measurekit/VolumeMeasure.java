// Stand-in for the probe maker's measurement library (com.sonoptek.measurekit), which no registry serves.
// A volume from three lines of two points (length, width, height): pi/6 times their product.
package com.sonoptek.measurekit;

public class VolumeMeasure extends Measurement
{
    @Override
    public int getPointCount()
    {
        return 6;
    }

    @Override
    protected boolean pairs()
    {
        return true;
    }

    @Override
    protected void compute()
    {
        double l = dist(0, 1), w = dist(2, 3), h = dist(4, 5);
        put("Vol", Math.PI / 6 * l * w * h, unitX + "³");
        put("L", l, unitX);
        put("W", w, unitX);
        put("H", h, unitX);
    }
}
