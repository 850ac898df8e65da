// Stand-in for the probe maker's measurement library (com.sonoptek.measurekit), which no registry serves.
// Graf's hip angles from three lines of two points: baseline, bony roof, cartilage roof (alpha, beta).
package com.sonoptek.measurekit;

public class HipAngleMeasure extends AngleMeasure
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

    private double lineAngle(int c)
    {
        double a = angle(0, 1, c, c + 1);
        return a > 90 ? 180 - a : a;
    }

    @Override
    protected void compute()
    {
        put("α", lineAngle(2), "°");
        put("β", lineAngle(4), "°");
    }
}
