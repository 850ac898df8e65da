package geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sonoptek.magneticpositiondemo.jni.Needle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SampleFilterTest
{
    @Test
    public void needleLineFromSamplesOnALine()
    {
        // 16 points along (-10, 2, 5) + i (2, 0, 4); the last two unread (zeros), point 7 with a spike in depth
        List<Double> samples = new ArrayList<>();
        for (int i = 0; i < 16; i++) {
            boolean unread = i >= 14;
            samples.add(unread ? 0.0 : -10 + 2.0 * i);
            samples.add(unread ? 0.0 : 2.0);
            samples.add(unread ? 0.0 : 5 + 4.0 * i + (i == 7 ? 30 : 0));
        }
        Needle.Result r = Needle.detect(SampleFilter.filter(samples));
        assertEquals(-10, r.start.x, 1);
        assertEquals(5, r.start.z, 1);
        assertEquals(16, r.end.x, 1);
        assertEquals(57, r.end.z, 1);
        assertNull("one point makes no line", Needle.detect(SampleFilter.filter(samples.subList(0, 3))));
    }
}
