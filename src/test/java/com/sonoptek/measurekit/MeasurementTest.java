package com.sonoptek.measurekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MeasurementTest
{
    @Test
    public void distanceAndAreaFromKnownPoints()
    {
        Measurement d = new DistanceMeasure();
        d.setScale(0.5f, 0.5f);
        d.addPoint(10, 10);
        d.addPoint(40, 50);
        assertFalse("a distance takes two points", d.addPoint(0, 0));
        assertEquals(25.0, d.getValue(), 1e-6);
        assertEquals("D 25.00 mm", d.getText());

        Measurement a = new AreaMeasure();
        a.setScale(0.1f, 0.1f);
        a.addPoint(0, 0);
        a.addPoint(100, 0);
        a.addPoint(100, 100);
        a.addPoint(0, 100);
        assertTrue(Double.isNaN(a.getValue()));
        a.finish();
        assertEquals(100.0, a.getValue(), 1e-6);
    }

    @Test
    public void riAndPiFromKnownTrace()
    {
        // two cycles of 4 lines: 20, 12, 8, 4 cm/s; mean over a cycle 32/3 cm/s, so RI 0.8 and PI 1.5
        PwTraceMeasure auto = new PwTraceMeasure();
        auto.setScale(0.2f, 2f);
        auto.setCurve(new int[] {10, 6, 4, 2, 10, 6, 4, 2, 10});
        auto.setPeak(new int[] {0, 4, 8});
        assertEquals(20.0, auto.getResults().get("PS"), 1e-6);
        assertEquals(0.8, auto.getResults().get("RI"), 1e-6);
        assertEquals(1.5, auto.getResults().get("PI"), 1e-6);
        assertEquals(75.0, auto.getResults().get("HR"), 1e-6);

        Measurement traced = new PulsatilityMeasure();
        traced.setScale(0.2f, 2f);
        traced.setOrigin(0, 100);
        for (int i = 0; i < 4; i++)
            traced.addPoint(i, 100 - new int[] {10, 6, 4, 2}[i]);
        traced.finish();
        assertEquals(1.5, traced.getValue(), 1e-6);
        assertEquals(0.8, traced.getResults().get("RI"), 1e-6);
    }
}
