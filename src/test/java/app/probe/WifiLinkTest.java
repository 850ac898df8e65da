package app.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.data.BModeData;
import app.data.DataSet;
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
import standin.ProbeStandIn;

/**
 * Discovery and the Wi-Fi link against the stand-in probe on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiLinkTest {
    static final List<String> CODES = Arrays.asList("SH-2R");
    ProbeStandIn probe;

    @Before
    public void host() {
        System.setProperty("probe.host", "127.0.0.1");
    }

    @After
    public void stop() {
        if (probe != null) {
            probe.close();
        }
    }

    static RouteInfo poll(WifiConnector connector) throws InterruptedException {
        RouteInfo route = RouteInfo.NONE;
        for (int i = 0; i < 40 && route == RouteInfo.NONE; i++) {
            route = connector.selectLink(CODES, RouteInfo.NONE, false, false);
            Thread.sleep(100);
        }
        return route;
    }

    @Test
    public void beaconParserTakesAGoodPacketAndDropsABadChecksum() {
        byte[] beacon = new ProbeStandIn("SH-2R A-1234").beaconPacket();
        WifiConnector connector = new WifiConnector(null);
        connector.selectLink(CODES, RouteInfo.NONE, false, false);
        beacon[40] ^= 1;
        connector.onPacket(beacon);
        assertSame(RouteInfo.NONE, connector.selectLink(CODES, RouteInfo.NONE, false, false));
        beacon[40] ^= 1;
        connector.onPacket(beacon);
        assertEquals("SH-2R A-1234", connector.selectLink(CODES, RouteInfo.NONE, false, false).getModelName());
        connector.onDisconnect();
    }

    @Test
    public void aFoundProbeStreamsFramesThatFollowItsGainUntilClosed() throws Exception {
        probe = new ProbeStandIn("SH-2R A-1234").start();
        WifiConnector connector = new WifiConnector(null);
        RouteInfo route = poll(connector);
        connector.onDisconnect();
        assertEquals("SH-2R A-1234", route.getModelName());

        BaseDevice device = new WifiProbe(route.getModelName());
        MessageCodec codec = device.createStatus();
        BlockingQueue<Channel> running = new LinkedBlockingQueue<>();
        BlockingQueue<DataSet> frames = new LinkedBlockingQueue<>();
        codec.addListener(new MessageCodec.Listener() {
            public void start() {
                Channel channel = device.createSession(codec);
                channel.addListener(new Channel.Listener() {
                    public void onStateChanged(boolean e) {
                    }

                    public void onDevicesFound(List list) {
                    }

                    public void onDataReceived(Map map) {
                        if (map.containsKey("raw_image")) {
                            frames.add((DataSet) map.get("raw_image"));
                        }
                    }
                });
                running.add(channel);
            }

            public void stop() {
            }
        });
        codec.setTimeout(10000);
        Channel channel = running.poll(10, TimeUnit.SECONDS);
        assertNotNull(channel);
        assertTrue(codec.isConnected());
        assertEquals("SH-2R A-1234", channel.getInfo().getLabel());

        ((RangeControl) channel.getSetting(Setting.SettingKey.GAIN.toString())).setCurrent(40);
        ((LiveSwitch) channel.getSetting(Setting.SettingKey.LIVE.toString())).setDefaultState(true);
        assertEquals(40 * 2 * 63 / 64, peak(frames.poll(10, TimeUnit.SECONDS)));

        ((RangeControl) channel.getSetting(Setting.SettingKey.GAIN.toString())).setCurrent(100);
        int peak = 0;
        for (int i = 0; i < 20 && peak != 100 * 2 * 63 / 64; i++) {
            peak = peak(frames.poll(5, TimeUnit.SECONDS));
        }
        assertEquals("the gain reached the stand-in", 100 * 2 * 63 / 64, peak);

        codec.close();
        Thread.sleep(500);
        assertFalse(codec.isConnected());
        frames.clear();
        assertEquals(null, frames.poll(500, TimeUnit.MILLISECONDS));
    }

    /** The brightest sample of a frame's B image. */
    static int peak(DataSet frame) {
        int max = 0;
        for (byte b : ((BModeData) frame.data.get("b_data")).data) {
            max = Math.max(max, b & 255);
        }
        return max;
    }
}
