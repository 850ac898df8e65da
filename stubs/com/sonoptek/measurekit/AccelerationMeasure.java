// Stand-in for the probe maker's measurement library (com.sonoptek.measurekit), which no registry serves.
// The acceleration between two points of a PW spectrum, and the acceleration time.
package com.sonoptek.measurekit;

public class AccelerationMeasure extends SlopeMeasure
{
    @Override
    protected void compute()
    {
        put("Acc", slope(), unitY + "/s");
        put("AT", Math.abs(ux(1) - ux(0)), unitX);
    }
}
