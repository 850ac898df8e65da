package app.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.data.DataSet;
import standin.ProbeStandIn;

/**
 * startPolling finds the stand-in probe, DeviceFactory makes its model, and onRunning hands a Channel whose
 * frames follow the gain set on it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanManagerTest {
    @Test
    public void pollingFindsTheProbeAndStreamsItsFrames() throws Exception {
        System.setProperty("probe.host", "127.0.0.1");
        BlockingQueue<Channel> running = new LinkedBlockingQueue<>();
        BlockingQueue<DataSet> frames = new LinkedBlockingQueue<>();
        try (ProbeStandIn probe = new ProbeStandIn("SH-2R A-1234").start()) {
            ScanManager manager = ScanManager.getInstance(RuntimeEnvironment.getApplication());
            manager.addListener(new ScanManager.ScanListener() {
                public void onNotice(Map map) { }
                public void onDevices(List list) { }
                public void onRawImage(DataSet frame) { frames.add(frame); }
                public void onEnabled(boolean live) { }
                public void onState(RouteInfo route) { }
                public void onRunning(boolean on, Channel channel) { if (on) running.add(channel); }
            });
            manager.startPolling(new String[] {"SH-2R"});
            Channel channel = running.poll(20, TimeUnit.SECONDS);
            assertNotNull(channel);
            assertTrue(channel.isConnected());
            ((RangeControl) channel.getSetting(Setting.SettingKey.GAIN.toString())).setCurrent(40);
            ((LiveSwitch) channel.getSetting(Setting.SettingKey.LIVE.toString())).setDefaultState(true);
            assertEquals(40 * 2 * 63 / 64, WifiLinkTest.peak(frames.poll(10, TimeUnit.SECONDS)));
            ((RangeControl) channel.getSetting(Setting.SettingKey.GAIN.toString())).setCurrent(100);
            int peak = 0;
            for (int i = 0; i < 20 && peak != 100 * 2 * 63 / 64; i++) {
                peak = WifiLinkTest.peak(frames.poll(5, TimeUnit.SECONDS));
            }
            assertEquals(100 * 2 * 63 / 64, peak);
            manager.stopPolling();
            manager.stop();
            assertFalse(channel.isConnected());
        }
    }
}
