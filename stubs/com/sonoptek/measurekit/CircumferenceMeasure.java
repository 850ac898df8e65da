// Stand-in for the probe maker's measurement library (com.sonoptek.measurekit), which no registry serves.
// The circumference of an ellipse placed as EllipseMeasure's.
package com.sonoptek.measurekit;

public class CircumferenceMeasure extends EllipseMeasure
{
    @Override
    protected void compute()
    {
        put("Circ", circumference(), unitX);
    }
}
