// Stand-in for the probe maker's measurement library (com.sonoptek.measurekit), which no registry serves.
// Diameter stenosis from two lines of two points: the open lumen, then the narrowed one.
package com.sonoptek.measurekit;

public class StenosisMeasure extends Measurement
{
    @Override
    public int getPointCount()
    {
        return 4;
    }

    @Override
    protected boolean pairs()
    {
        return true;
    }

    @Override
    protected void compute()
    {
        double open = dist(0, 1), narrow = dist(2, 3);
        put("Stenosis", open == 0 ? Double.NaN : (1 - narrow / open) * 100, "%");
        put("D1", open, unitX);
        put("D2", narrow, unitX);
    }
}
