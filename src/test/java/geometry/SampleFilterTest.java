package geometry;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SampleFilterTest
{
    @Test
    public void unreadPointsGoAndASpikeTakesTheMedianOfItsNeighbours()
    {
        // 16 points along (-10, 2, 5) + i (2, 0, 4); the last two unread (zeros), point 7 with a spike in depth
        List<Double> samples = new ArrayList<>();
        for (int i = 0; i < 16; i++) {
            boolean unread = i >= 14;
            samples.add(unread ? 0.0 : -10 + 2.0 * i);
            samples.add(unread ? 0.0 : 2.0);
            samples.add(unread ? 0.0 : 5 + 4.0 * i + (i == 7 ? 30 : 0));
        }
        List<Double> filtered = SampleFilter.filter(samples);
        assertEquals(14 * 3, filtered.size());
        for (int i = 0; i < 14; i++) {
            assertEquals(-10 + 2.0 * i, filtered.get(3 * i), 0);
            // the spike (63) gone: point 7 takes the median of 29, 63, 37, point 8 that of 63, 37, 41
            assertEquals(i == 7 ? 37 : i == 8 ? 41 : 5 + 4.0 * i, filtered.get(3 * i + 2), 0);
        }
    }
}
