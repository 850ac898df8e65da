package probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import app.data.DataSet;
import app.probe2.ProbeBase;
import app.probe2.ProbeMessageHandler;
import com.calnozo.wirelessusg.AppSettings;
import standin.ProbeStandIn;

@RunWith(RobolectricTestRunner.class)
public class ProbeListenerTest {
    ProbeStandIn standIn;
    ProbeListener probes;
    final List<Message> events = new ArrayList<>();
    final List<DataSet> frames = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        System.setProperty("probe.host", "127.0.0.1");
        standIn = new ProbeStandIn(160).start();
        probes = ProbeListener.getInstance(RuntimeEnvironment.getApplication());
        probes.setCallback(new ProbeMessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                events.add(Message.obtain(msg));
                super.handleMessage(msg);
            }

            @Override
            public void onImage(ProbeBase probe) {
            }

            @Override
            public void onFreeze(boolean linked) {
            }

            @Override
            public void onFrame(DataSet frame) {
                frames.add(frame);
            }

            @Override
            public void onRun(boolean running) {
            }
        });
    }

    @After
    public void tearDown() {
        probes.setAutoConnect(false);
        probes.release();
        standIn.close();
    }

    /** Runs the main looper until an event of this kind (and arg1, unless -1) has come. */
    Message await(int what, int arg1) throws InterruptedException {
        for (int wait = 0; wait < 100; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Message m : events) {
                if (m.what == what && (arg1 < 0 || m.arg1 == arg1)) {
                    return m;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no event " + what + " in " + events.size() + " events");
    }

    int brightness(DataSet frame) {
        int max = 0;
        for (byte b : ((app.data.BModeData) frame.data.get("b_data")).data) {
            max = Math.max(max, b & 255);
        }
        return max;
    }

    /** Frames until one is as bright as the stand-in makes them at twice the gain sent. */
    void awaitBrightness(int peak) throws InterruptedException {
        for (int wait = 0; wait < 100; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!frames.isEmpty() && brightness(frames.get(frames.size() - 1)) == peak) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no frame of brightness " + peak + " in " + frames.size() + " frames");
    }

    @Test
    public void probeLinksAndItsFramesFollowRunFreezeAndGain() throws Exception {
        // on the network of an SX-5C, auto-connect finds it
        WifiInfo network = ShadowWifiInfo.newInstance();
        shadowOf(network).setSSID("SX-5C 1");
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(network);
        probes.setAutoConnect(true);
        assertEquals("SX-5C 1", ((ProbeBase) await(8001, -1).obj).modelCode);
        await(8002, 1);

        probes.setScanning(true);
        await(8003, 1);
        AppSettings.setGain(100);
        awaitBrightness(200 * 63 / 64);
        AppSettings.setGain(40);
        awaitBrightness(80 * 63 / 64);

        AppSettings.toggleFreeze();
        await(8003, 0);
        assertFalse(probes.isScanning());
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        int frozen = frames.size();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("no frame while frozen", frozen, frames.size());

        AppSettings.toggleFreeze();
        events.clear();
        await(8006, -1);
    }

    @Test
    public void unknownNamesMakeNoProbeAndDisconnectReportsTheLoss() throws Exception {
        assertFalse(probes.connect("XX-9 1", false));
        assertNull(probes.getProbe());

        assertTrue(probes.connect("SX-1C 7", false));
        probes.disconnect();
        await(8002, 0);
        assertNull(probes.getScanMode());
    }
}
