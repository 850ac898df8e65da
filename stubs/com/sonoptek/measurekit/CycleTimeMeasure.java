// Stand-in for the probe maker's measurement library (com.sonoptek.measurekit), which no registry serves.
// The time of one cycle between two points of a sweep; the sweep lines' times stand in for an unset scale.
package com.sonoptek.measurekit;

import java.util.ArrayList;
import java.util.List;

public class CycleTimeMeasure extends TimeMeasure
{
    private final List<Long> times = new ArrayList<>();

    /** The acquisition time of the sweep's next line, in ms. */
    public void addTime(long ms)
    {
        times.add(ms);
    }

    /** The view's scale; else, with one line a pixel, the lines' mean period. */
    @Override
    protected double timeScale()
    {
        if (scaled || times.size() < 2)
            return scaleX;
        return (times.get(times.size() - 1) - times.get(0)) / 1000.0 / (times.size() - 1);
    }

    @Override
    protected void compute()
    {
        put("Cycle", span(), "s");
    }
}
