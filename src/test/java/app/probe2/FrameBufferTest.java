package app.probe2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FrameBufferTest
{
    /** One 525-byte packet: sync, type, block index, 512 samples of value, 3 trailer bytes. */
    static byte[] packet(int type, int index, int value)
    {
        byte[] p = new byte[525];
        byte[] sync = {0x5A, (byte) 0xA5, (byte) 0xFF, 0, 0x5A, (byte) 0xA5, (byte) 0xFF, 0};
        System.arraycopy(sync, 0, p, 0, 8);
        p[8] = (byte) type;
        p[9] = (byte) index;
        java.util.Arrays.fill(p, 10, 522, (byte) value);
        return p;
    }

    static byte[] join(byte[]... parts)
    {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    @Test
    public void shortInputMakesWholeFrameOnlyWhenTheNextFrameStarts()
    {
        FrameBuffer buffer = new FrameBuffer(2, 0);
        byte[] stream = join(packet(0, 0, 10), packet(0, 1, 20), packet(0, 0, 30));
        // 100-byte pieces, with 40 bytes of noise before the first sync
        byte[] noisy = join(new byte[40], stream);
        int[] results = new int[4];
        for (int at = 0; at < noisy.length; at += 100)
        {
            int r = buffer.feedData(java.util.Arrays.copyOfRange(noisy, at, Math.min(noisy.length, at + 100)));
            while (r != 0)
            {
                results[r]++;
                r = buffer.feedData(new byte[0]);
            }
        }
        assertEquals("first blocks of two frames", 2, results[1]);
        assertEquals("one frame complete", 1, results[2]);
        byte[] frame = buffer.getActiveData();
        assertEquals(30, frame[0]);      // storage now holds the next frame's first block
        assertEquals(20, frame[512]);
    }

    @Test
    public void outOfOrderBlockIsDroppedAndIndexZeroRestarts()
    {
        FrameBuffer buffer = new FrameBuffer(2, 0);
        assertEquals(1, buffer.feedData(packet(0, 0, 1)));
        // block 5 is neither next nor 0: dropped whole
        assertEquals(0, buffer.feedData(packet(0, 5, 99)));
        // block 0 again restarts the frame
        assertEquals(1, buffer.feedData(packet(0, 0, 7)));
        assertEquals(0, buffer.feedData(packet(0, 1, 8)));
        assertEquals(2, buffer.feedData(packet(1, 0, 9)));
        byte[] frame = buffer.getActiveData();
        assertEquals(7, frame[0]);
        assertEquals(8, frame[512]);
    }

    @Test
    public void backBlocksCompleteWithThree()
    {
        FrameBuffer buffer = new FrameBuffer(1, 1);
        buffer.feedData(join(packet(0, 0, 1), packet(0, 1, 2)));
        assertEquals(3, buffer.feedData(packet(0, 0, 3)));
        assertArrayEquals(new byte[] {1, 1}, java.util.Arrays.copyOf(buffer.getActiveData(), 2));
        assertEquals(2, buffer.getBackData()[0]);
    }

    @Test
    public void inputOfFiveFramesIsRefused()
    {
        FrameBuffer buffer = new FrameBuffer(1, 0);
        assertEquals(0, buffer.feedData(new byte[5 * 512]));
        assertEquals(1, buffer.feedData(packet(0, 0, 4)));
    }
}
