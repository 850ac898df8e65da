package app.probe2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class FilterTest
{
    static byte[] frame(int length, int value)
    {
        byte[] f = new byte[length];
        java.util.Arrays.fill(f, (byte) value);
        return f;
    }

    @Test
    public void combinerMergesOneFrameOfEachSteer()
    {
        FrameCombiner combiner = new FrameCombiner();
        combiner.configureFilters(4, 4, 1f, 1f, new float[] {1, 1, 1, 1});
        assertNull(combiner.processSigned(frame(16, 30), -1, 0));
        assertNull(combiner.processSigned(frame(16, 60), 0, 0));
        assertEquals(60, combiner.processSigned(frame(16, 90), 5, 0)[3]);
        // a fourth frame replaces the oldest (type 1): mean of 60, 90, 120
        assertEquals(90, combiner.processSigned(frame(16, 120), -2, 0)[0]);
        // another filter index empties the window
        assertNull(combiner.processSigned(frame(16, 60), 1, 2));
    }
}
