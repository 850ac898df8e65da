// Stand-in for the probe maker's measurement library (com.sonoptek.measurekit), which no registry serves.
// The angle at the middle one of three points, in degrees.
package com.sonoptek.measurekit;

public class AngleMeasure extends Measurement
{
    @Override
    public int getPointCount()
    {
        return 3;
    }

    /** The angle between the lines a-b and c-d, 0 to 180 degrees. */
    protected double angle(int a, int b, int c, int d)
    {
        double r = Math.atan2(uy(b) - uy(a), ux(b) - ux(a)) - Math.atan2(uy(d) - uy(c), ux(d) - ux(c));
        double deg = Math.abs(Math.toDegrees(r)) % 360;
        return deg > 180 ? 360 - deg : deg;
    }

    @Override
    protected void compute()
    {
        put("Angle", angle(1, 0, 1, 2), "°");
    }
}
