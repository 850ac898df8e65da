package app.probe2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ProbeSettingsTest
{
    private static int sum(byte[] b)
    {
        int s = 0;
        for (byte x : b) s += x;
        return s & 0xFF;
    }

    @Test
    public void commandPacketsCarryLevelAndHarmonicWithChecksum()
    {
        ProbeSettings state = (ProbeSettings) new ProbeWlp("WLP 1").buildSnapshot();
        state.setZoom(2);
        assertArrayEquals(new byte[]{90, -91, 2, 0}, state.readFrame(1));
        assertNull("nothing is due once the change went out", state.readFrame(2));

        state.setHarmonic(true);
        byte[] on = state.readFrame(3);
        assertEquals(16, on.length);
        assertEquals(0x5F, on[0] & 0xFF);
        assertEquals(1, on[10]);
        assertEquals(0, sum(on));

        // Asking again for the harmonic that was sent sends the opposite now, the asked one next.
        state.setHarmonic(true);
        assertEquals(0, state.readFrame(4)[10]);
        assertEquals(1, state.readFrame(5)[10]);
        assertNull(state.readFrame(6));
    }

    @Test
    public void statusFrameUpdatesStateAndResendsParameters()
    {
        ProbeSettings state = (ProbeSettings) new ProbeWlp("WLP 1").buildSnapshot();
        final List<String> heard = new ArrayList<>();
        state.listener = new ProbeListener() {
            @Override
            public void onEnabledChanged(boolean enabled) { heard.add("enabled " + enabled); }
            @Override
            public void onFrameCountChanged(int count) { heard.add("frames " + count); }
        };
        state.writeData(new byte[]{1, 2, (byte) 0xAB, (byte) 0xBA, (byte) 0x80, 5, 32, 1, 1, (byte) 137, 0, 0, 0, 0});
        assertTrue(state.getEnabled());
        assertEquals(68, state.getDepth());
        assertEquals(1, state.getMode());
        assertTrue(state.isHarmonic());
        assertEquals(-126, state.getPitch());
        assertEquals("[enabled true, frames 5]", heard.toString());
        assertEquals("a probe that starts running gets its parameters again", 16, state.readFrame(1).length);
    }
}
