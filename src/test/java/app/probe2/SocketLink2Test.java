package app.probe2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import app.data.DataSet;
import standin.ProbeStandIn;

public class SocketLink2Test
{
    ProbeStandIn probe;
    DeviceState state;
    final List<byte[]> frames = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception
    {
        System.setProperty("probe.host", "127.0.0.1");
        probe = new ProbeStandIn(160).start();
        state = (DeviceState) new UsbPortA("SX-5CA 1").buildSnapshot();
        state.observer = new DeviceState.Observer()
        {
            @Override
            public void onFrame(DataSet frame)
            {
                frames.add(((app.data.BModeData) frame.data.get("b_data")).data);
            }

            @Override
            public void onRunningChanged(boolean running)
            {
            }
        };
    }

    @After
    public void tearDown()
    {
        state.stop();
        probe.close();
    }

    /** Waits for a frame whose brightest sample is peak * 63 / 64. */
    byte[] frameWithPeak(int peak) throws InterruptedException
    {
        for (int wait = 0; wait < 100; wait++)
        {
            for (byte[] frame : frames)
            {
                int max = 0;
                for (byte b : frame) max = Math.max(max, b & 255);
                if (max == peak * 63 / 64) return frame;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no frame of brightness " + peak + " in " + frames.size() + " frames; commands taken "
                + probe.accepted() + ", refused " + probe.rejected());
    }

    @Test
    public void wholeFramesReachTheStateAndFollowTheGain() throws Exception
    {
        state.setConnection(new SocketLink2(state));
        state.open();
        state.setGain(40);
        state.start();
        byte[] frame = frameWithPeak(80);
        assertEquals(160 * 512, frame.length);
        // each line is the stand-in's ramp: sample s + 1 is one step above sample s, until it wraps
        int step = (frame[1] & 255) - (frame[0] & 255);
        assertTrue(step == 1 || step == 2 || frame[1] == 0);
        assertTrue(state.isConnected());

        state.setGain(100);
        frameWithPeak(200);
    }
}
