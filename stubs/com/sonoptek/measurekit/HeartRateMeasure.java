// Stand-in for the probe maker's measurement library (com.sonoptek.measurekit), which no registry serves.
// The heart rate from one cycle marked by two points of a sweep.
package com.sonoptek.measurekit;

public class HeartRateMeasure extends CycleTimeMeasure
{
    @Override
    protected void compute()
    {
        put("HR", 60 / span(), "bpm");
    }
}
