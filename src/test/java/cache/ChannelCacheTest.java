package cache;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class ChannelCacheTest {

    @Test
    public void eachChannelKeepsItsLastFramesInOrder() {
        ChannelCache cache = ChannelCache.getInstance();
        cache.configure(2, 2);
        cache.setIndex(0);
        assertArrayEquals(new byte[]{1}, cache.collect(new byte[]{1}));
        assertArrayEquals(new byte[]{1, 2}, cache.collect(new byte[]{2}));
        assertArrayEquals("only the last two frames", new byte[]{2, 3}, cache.collect(new byte[]{3}));
        cache.setIndex(1);
        assertArrayEquals(new byte[]{9}, cache.collect(new byte[]{9}));
        cache.setIndex(2);
        assertArrayEquals("index 2 wraps to channel 0", new byte[]{3, 4}, cache.collect(new byte[]{4}));
        cache.clear();
        assertArrayEquals(new byte[]{5}, cache.collect(new byte[]{5}));
    }
}
