package app.probe2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.data.DataSet;
import app.data.Packet;
import app.usb.UsbAccess;
import standin.UsbStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbStandIn.Manager.class)
public class FrameRecorderTest
{
    final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    UsbStandIn.Connection probe;
    FrameRecorder recorder;

    @Before
    public void setUp()
    {
        Context context = RuntimeEnvironment.getApplication();
        probe = UsbStandIn.attach(context, 1204, 48129);
        UsbAccess.UsbRequest request = new UsbAccess.UsbRequest();
        request.vendorId = 1204;
        request.productId = 48129;
        UsbAccess.get(context).send(request);
        recorder = (FrameRecorder) new ProbeHeadUnit("US-1C 2").buildSnapshot();
        recorder.observer = new DeviceState.Observer()
        {
            @Override
            public void onFrame(DataSet frame)
            {
                events.add(frame);
            }

            @Override
            public void onRunningChanged(boolean running)
            {
                events.add(running);
            }
        };
    }

    @After
    public void tearDown()
    {
        recorder.stop();
    }

    DataSet nextFrame() throws InterruptedException
    {
        for (Object event = events.poll(5, TimeUnit.SECONDS); event != null; event = events.poll(5, TimeUnit.SECONDS))
        {
            if (event instanceof DataSet) return (DataSet) event;
        }
        throw new AssertionError("no frame");
    }

    @Test
    public void usbFrameBecomesDataSet() throws Exception
    {
        assertNotNull(UsbAccess.get(null).getSession());
        recorder.start();
        recorder.setGain(80);
        recorder.setRunning(true);
        DataSet frame = nextFrame();
        assertEquals("US-1C 2", frame.probeName);
        assertEquals("US-1C", frame.label);
        assertNotNull(frame.collectTime);
        Packet packet = (Packet) frame.data.get("b_data");
        // gain 80 goes out as 85 in the request, and the stand-in's brightness is twice that
        int max = 0;
        for (byte b : packet.data) max = Math.max(max, b & 255);
        assertEquals(170 * 63 / 64, max);
        // rendered: sample rows by line columns; line 0's samples run down column 0
        assertEquals(128 * 512, packet.image.length);
        assertEquals(packet.data[5], packet.image[5 * 128]);
        assertEquals(80, packet.gain);
    }

    @Test
    public void freezeButtonStopsAndDetachEndsTheRecorder() throws Exception
    {
        recorder.start();
        recorder.setRunning(true);
        nextFrame();
        probe.setFrozen(true);
        for (Object event = events.poll(5, TimeUnit.SECONDS); !Boolean.FALSE.equals(event); event = events.poll(5, TimeUnit.SECONDS))
        {
            assertNotNull("the freeze status reaches the recorder", event);
        }
        assertFalse(recorder.isRunning());

        UsbStandIn.detach(RuntimeEnvironment.getApplication(), probe);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(null, UsbAccess.get(null).getSession());
        assertTrue(recorder.worker == null || !recorder.worker.isConnected());
    }
}
