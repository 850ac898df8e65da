package com.sonoptek.jni;

import static org.junit.Assert.assertArrayEquals;

import common.CurveFilter;

import java.util.Random;

import org.junit.Test;

public class VesselFlowTest
{
    @Test
    public void envelopeOfBuiltSpectrumWithMovedZeroLine()
    {
        int[] heights = {10, 40, 40, 30, 10, 10, 40, 40, 30, 10};
        int[] data = new int[heights.length * 128];
        Random noise = new Random(7);
        for (int k = 0; k < heights.length; k++) {
            for (int row = 0; row < 128; row++) {
                boolean flow = row < 64 && row >= 64 - heights[k];
                data[k * 128 + row] = (byte) (flow ? 200 : noise.nextInt(30));   // as the PW item reads the bytes
            }
        }
        // the zero line moved down to row 96, as sweep index 3 does
        int[] shifted = CurveFilter.a(data, data.length, 3);
        assertArrayEquals(heights, VesselFlow.GenCurve(shifted, shifted.length, 96));
        assertArrayEquals(new int[] {1, 6}, VesselFlow.findPeak());
    }
}
