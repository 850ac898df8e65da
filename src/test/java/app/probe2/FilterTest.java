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
    public void combinerMergesOneFrameOfEachSteerAndAppliesGainWhenInverted()
    {
        FrameCombiner combiner = new FrameCombiner();
        combiner.configureFilters(4, 4, 1f, 1f, new float[] {1, 1, 1, 1});
        assertNull(combiner.processSigned(frame(16, 30), -1, 0));
        assertNull(combiner.processSigned(frame(16, 60), 0, 0));
        assertEquals(60, combiner.processSigned(frame(16, 90), 5, 0)[3]);
        // a fourth frame replaces the oldest (type 1): mean of 60, 90, 120
        assertEquals(90, combiner.processSigned(frame(16, 120), -2, 0)[0]);
        combiner.setInverted(true);
        combiner.setGain(2f, 0);
        assertEquals(180, combiner.processSigned(frame(16, 60), 0, 0)[0] & 255);
        // another filter index empties the window
        assertNull(combiner.processSigned(frame(16, 60), 1, 2));
    }

    @Test
    public void combinerDropsRepeatedFrameInMirrorMode()
    {
        FrameCombiner combiner = new FrameCombiner();
        combiner.configureFilters(64, 40, 1f, 1f, new float[] {1, 1, 1, 1});
        combiner.setFlags(true, false);
        combiner.process(frame(2560, 10), 0, 0);
        combiner.process(frame(2560, 20), 1, 0);
        assertEquals(20, combiner.process(frame(2560, 30), 2, 0)[0]);
        // the newest frame equals the one before it: dropped
        assertNull(combiner.process(frame(2560, 30), 0, 0));
    }

    @Test
    public void dualChannelFilterCombinesEachChannelAndJoinsThem()
    {
        DualChannelFilter filter = new DualChannelFilter();
        filter.configure(32, 32, 512, 1f, 1f, new float[] {1, 1, 1, 1});
        byte[] frame = new byte[64 * 512];
        java.util.Arrays.fill(frame, 32 * 512, frame.length, (byte) 40);
        filter.processSigned(frame, 0, 0);
        filter.processSigned(frame, 1, 0);
        byte[] out = filter.processSigned(frame, -1, 0);
        assertEquals(0, out[0]);
        assertEquals(40, out[32 * 512]);
        assertEquals("rows 188 and 192 are blanked", 0, out[128 * 192]);
    }

    @Test
    public void medianRemovesSpikeAndHistoryKeepsOnlyLastingEchoes()
    {
        MedianImageFilter filter = new MedianImageFilter();
        filter.probe = new ProbeHeadUnit("US-1 1");
        byte[] in = frame(128 * 512, 50);
        in[3 * 512 + 10] = 120;
        in[20 * 512 + 20] = 0;
        byte[] out = null;
        for (int i = 0; i < 3; i++)
        {
            out = filter.medianFilter(in.clone(), 0, 0, 511);
            if (i < 2) assertEquals("too few frames of history yet", 0, out[3 * 512 + 12]);
        }
        assertEquals(50, out[3 * 512 + 10]);
        assertEquals(50, out[3 * 512 + 12]);
        assertEquals("row 20 has no echo in its history", 0, out[20 * 512 + 20]);
        // an echo that has only just appeared (row 20 was empty) is cleared
        in[20 * 512 + 20] = 50;
        out = filter.medianFilter(in.clone(), 0, 0, 511);
        assertEquals(0, out[20 * 512 + 20]);
        assertEquals(50, out[20 * 512 + 22]);
    }

    @Test
    public void medianWindowIsMirroredAndLevelCapped()
    {
        MedianImageFilter filter = new MedianImageFilter();
        filter.probe = new ProbeHeadUnit("US-1 1");
        filter.setScanWindow(10, 60);
        assertEquals(11, filter.getFlippedMin());
        assertEquals(61, filter.getFlippedMax());
        filter.setScanWindow(10, 20);   // under 32 rows: ignored
        assertEquals(11, filter.getFlippedMin());
        filter.displayMode = 2;
        filter.setLevel(5);
        assertEquals(2, filter.getLevel());
    }
}
