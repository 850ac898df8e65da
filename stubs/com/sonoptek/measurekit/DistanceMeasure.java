// Stand-in for the probe maker's measurement library (com.sonoptek.measurekit), which no registry serves.
// The distance between two points.
package com.sonoptek.measurekit;

public class DistanceMeasure extends LineMeasure
{
    @Override
    protected String label()
    {
        return "D";
    }
}
