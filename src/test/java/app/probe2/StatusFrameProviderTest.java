package app.probe2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StatusFrameProviderTest
{
    @Test
    public void statusSwitchesTheMode()
    {
        Sx1cDevice device = new Sx1cDevice("SX-1C 5");
        StatusFrameProvider state = (StatusFrameProvider) device.buildSnapshot();
        final List<Integer> modes = new ArrayList<>();
        state.listener = new ProbeListener() {
            @Override
            public void onModeChanged(int mode) { modes.add(mode); }
        };
        FrameBuffer before = state.frameSize;

        state.writeData(new byte[]{90, -91, 0x40, 0});
        assertSame(device.secondary, device.active);
        assertNotSame("the new head's frame buffer is taken over", before, state.frameSize);

        byte[] frame = new byte[512];
        state.sendCommand(frame);
        assertSame(device.primary, device.active);
        assertEquals("[1, 0]", modes.toString());
    }

    @Test
    public void channelSelectGoesOutFiveTimes()
    {
        StatusFrameProvider state = (StatusFrameProvider) new Sx1cDevice("SX-1C 5").buildSnapshot();
        state.readFrame(0);
        state.setChannel(1);
        for (int tick = 1; tick <= 5; tick++) {
            assertArrayEquals(new byte[]{87, 117, 1, 0}, state.readFrame(tick));
        }
        assertEquals(0, state.readFrame(6).length);
        state.setChannel(2);
        assertEquals("only channels 0 and 1 are sent", 0, state.readFrame(7).length);
    }

    @Test
    public void cardiacPresetSwitchesPaOn()
    {
        Sx2ctProbe device = new Sx2ctProbe("SX-2CT 7");
        PaScanConfig state = (PaScanConfig) device.buildSnapshot();
        state.setPaEnabled(true);
        assertEquals("SX-2CTA_PAON", device.getType());
        byte[] commands = state.readFrame(5);
        assertEquals(88, commands[0]);
        assertEquals(0x40, commands[2] & 0x40);
    }
}
