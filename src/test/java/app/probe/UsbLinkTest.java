package app.probe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import app.data.BModeData;
import app.data.DataSet;
import app.usb.UsbAccess;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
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
import standin.UsbStandIn;

/**
 * A USB probe (the stand-in, an SH-2C) found by DefaultConnector, built as its model and attached as ScanManager
 * does it (createStatus, addListener, setTimeout, then createSession on start): frames and state packets reach
 * the session's listener, which ScanManager hands on to its ScanListeners.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbStandIn.Manager.class)
public class UsbLinkTest {
    final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    UsbStandIn.Connection probe;
    MessageCodec codec;
    Channel channel;

    @Before
    public void attach() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        probe = UsbStandIn.attach(context, 1204, 48129, "SH-2C A-1234");
        UsbAccess.UsbRequest request = new UsbAccess.UsbRequest();
        request.vendorId = 1204;
        request.productId = 48129;
        UsbAccess.findAccess(context).send(request);

        DefaultConnector connector = new DefaultConnector();
        assertSame(RouteInfo.NONE, connector.selectLink(Arrays.asList("SH-2R"), RouteInfo.NONE, false, false));
        RouteInfo route = connector.selectLink(Arrays.asList("SH-2R", "SH-2C"), RouteInfo.NONE, false, false);
        assertEquals("SH-2C", route.getAlias());
        BaseDevice model = new WifiProbeDevice2(route.getModelName());
        codec = model.createStatus();
        BlockingQueue<Channel> running = new LinkedBlockingQueue<>();
        codec.addListener(new MessageCodec.Listener() {
            public void start() {
                Channel session = model.createSession(codec);
                session.addListener(new Channel.Listener() {
                    public void onStateChanged(boolean live) {
                        events.add(live);
                    }

                    public void onDevicesFound(List list) {
                    }

                    public void onDataReceived(Map map) {
                        if (map.containsKey("raw_image")) {
                            events.add(map.get("raw_image"));
                        }
                    }
                });
                running.add(session);
            }

            public void stop() {
                events.add("stopped");
            }
        });
        codec.setTimeout(10000);
        channel = running.poll(5, TimeUnit.SECONDS);
        assertNotNull(channel);
        assertTrue(codec.isOpen());
    }

    @After
    public void close() {
        codec.close();
    }

    <T> T next(Class<T> type) throws InterruptedException {
        for (Object e = events.poll(5, TimeUnit.SECONDS); e != null; e = events.poll(5, TimeUnit.SECONDS)) {
            if (type.isInstance(e)) {
                return type.cast(e);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The first frame whose brightness peak is the stand-in's for gain (30..105 sent as 0..127, peak twice that). */
    DataSet frameFor(int gain) throws InterruptedException {
        int peak = Math.round((gain - 30) / 75f * 127) * 2 * 63 / 64;
        for (int i = 0; i < 20; i++) {
            DataSet frame = next(DataSet.class);
            if (WifiLinkTest.peak(frame) == peak) {
                return frame;
            }
        }
        throw new AssertionError("no frame for gain " + gain);
    }

    @Test
    public void framesFollowTheGainWithFillerPacketsLeftOut() throws Exception {
        ((RangeControl) channel.getSetting(Setting.SettingKey.GAIN.toString())).setCurrent(60);
        ((ToggleSetting) channel.getSetting(Setting.SettingKey.LIVE.toString())).setDefaultState(true);
        BModeData b = (BModeData) frameFor(60).data.get("b_data");
        assertEquals(256 * 512, b.data.length);
        byte[] line = Arrays.copyOf(b.data, 512);
        for (int i = 1; i < 256; i++) {
            assertArrayEquals("line " + i + ": the stand-in's AA 55 packets are no lines", line,
                    Arrays.copyOfRange(b.data, i * 512, i * 512 + 512));
        }
        ((RangeControl) channel.getSetting(Setting.SettingKey.GAIN.toString())).setCurrent(105);
        assertEquals("SH-2C", frameFor(105).probeName);
    }

    @Test
    public void theProbesFreezeButtonSwitchesLive() throws Exception {
        ToggleSetting live = (ToggleSetting) channel.getSetting(Setting.SettingKey.LIVE.toString());
        live.setDefaultState(true);
        assertTrue(next(Boolean.class));
        next(DataSet.class);
        probe.setFrozen(true);
        assertFalse("5A A5 02", next(Boolean.class));
        assertFalse(live.isReady());
        probe.setFrozen(false);
        assertTrue("5A A5 01", next(Boolean.class));
        next(DataSet.class);
    }

    @Test
    public void closeSwitchesTheProbeOff() throws Exception {
        ((ToggleSetting) channel.getSetting(Setting.SettingKey.LIVE.toString())).setDefaultState(true);
        next(DataSet.class);
        assertTrue(probe.isOn());
        codec.close();
        assertFalse(probe.isOn());
    }
}
