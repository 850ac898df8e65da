package app.probe2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CommandFrameBuilderTest
{
    private static int sum(byte[] b)
    {
        int s = 0;
        for (byte x : b) s += x & 0xFF;
        return s & 0xFF;
    }

    @Test
    public void framesCarryValuesAndSumToZero()
    {
        CommandFrameBuilder builder = new CommandFrameBuilder();
        builder.setMode((byte) 2);
        builder.setGainB((byte) 90);
        builder.setDepthB((byte) 20);
        builder.setDepthC((byte) 10);
        builder.setFlipState(true, 128);
        byte[] shortFrame = builder.buildShortFrame();
        assertEquals(16, shortFrame.length);
        assertEquals(2, shortFrame[4]);
        assertEquals(90, shortFrame[6]);
        assertEquals(117, shortFrame[12] & 0xFF);
        assertEquals(107, shortFrame[13] & 0xFF);
        assertEquals(0, sum(shortFrame));
        assertNull("a frame is sent once per change", builder.buildShortFrame());

        builder.setGainB((byte) 91);
        byte[] longFrame = builder.buildLongFrame();
        assertEquals(24, longFrame.length);
        assertEquals(32, longFrame[6]);
        assertEquals(91, longFrame[10]);
        assertEquals(0, sum(longFrame));
    }
}
