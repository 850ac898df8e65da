package app.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import app.data.DataSet;
import app.usb.UsbAccess;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import standin.ProbeStandIn;
import standin.UsbStandIn;

/**
 * A model of one transport that DeviceFactory gives for the other: its frames and its gain pass through the other
 * transport's codec, data pipe and packet dialect.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbStandIn.Manager.class)
public class OtherTransportTest {
    final BlockingQueue<DataSet> frames = new LinkedBlockingQueue<>();
    MessageCodec codec;

    @After
    public void close() {
        codec.close();
    }

    Channel connect(BaseDevice model) throws InterruptedException {
        codec = model.createStatus();
        BlockingQueue<Channel> running = new LinkedBlockingQueue<>();
        codec.addListener(new MessageCodec.Listener() {
            public void start() {
                Channel session = model.createSession(codec);
                session.addListener(new Channel.Listener() {
                    public void onStateChanged(boolean live) { }
                    public void onDevicesFound(List list) { }
                    public void onDataReceived(Map map) {
                        if (map.containsKey("raw_image")) {
                            frames.add((DataSet) map.get("raw_image"));
                        }
                    }
                });
                running.add(session);
            }

            public void stop() { }
        });
        codec.setTimeout(10000);
        Channel channel = running.poll(10, TimeUnit.SECONDS);
        assertNotNull(channel);
        ((RangeControl) channel.getSetting(Setting.SettingKey.GAIN.toString())).setCurrent(100);
        ((LiveSwitch) channel.getSetting(Setting.SettingKey.LIVE.toString())).setDefaultState(true);
        return channel;
    }

    int peakFor(int expected) throws InterruptedException {
        int peak = -1;
        for (int i = 0; i < 20 && peak != expected; i++) {
            peak = WifiLinkTest.peak(frames.poll(5, TimeUnit.SECONDS));
        }
        return peak;
    }

    @Test
    public void theUsbSh1cRunsOverWifi() throws Exception {
        System.setProperty("probe.host", "127.0.0.1");
        try (ProbeStandIn probe = new ProbeStandIn("SH-1C A-1234").start()) {
            BaseDevice model = DeviceFactory.getInstance().createDevice(RouteInfo.create("SH-1C A-1234", "udp", "wifi_ap", "SH-1C"));
            connect(model);
            assertEquals(100 * 2 * 63 / 64, peakFor(100 * 2 * 63 / 64));
        }
    }

    @Test
    public void theWifiSl6hRunsOverUsb() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UsbStandIn.attach(context, 1204, 48129, "SL-6H A-1234");
        UsbAccess.UsbRequest request = new UsbAccess.UsbRequest();
        request.vendorId = 1204;
        request.productId = 48129;
        UsbAccess.findAccess(context).send(request);
        BaseDevice model = DeviceFactory.getInstance().createSecondaryDevice(RouteInfo.create("SL-6H A-1234", "usb", "usb", "SL-6H"));
        connect(model);
        int peak = Math.round(70 / 75f * 127) * 2 * 63 / 64;
        assertEquals(peak, peakFor(peak));
    }
}
