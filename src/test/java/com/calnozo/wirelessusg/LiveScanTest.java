package com.calnozo.wirelessusg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWifiInfo;

import app.data.BModeData;
import app.probe2.DeviceState;
import app.settings.ResourceIds;
import base.R;
import com.calnozo.wirelessusg.usview.AnglePanel;
import com.calnozo.wirelessusg.usview.BaseView;
import common.ListItem;
import probe.ProbeListener;
import standin.ProbeStandIn;
import standin.UsbStandIn;

/** Connect (Wi-Fi probes of both families, USB), live display, freeze/run, and a probe that stops sending. */
@RunWith(RobolectricTestRunner.class)
public class LiveScanTest {

    @Test
    public void wifiProbeConnectsAndItsFramesShowLive() throws Exception {
        try (MainScreen s = MainScreen.live()) {
            assertEquals("SH-2R A-1234", ((TextView) s.view(R.id.C7)).getText().toString());
            ListItem shown = MainActivity.lastFrame;
            assertTrue(s.main.cineFrames.contains(shown));
            BaseView view = BaseView.getCurrent();
            assertSame(s.main.rootLayout, view.getParent());
            assertTrue(view.acceptsMeasure());
        }
    }

    @Test
    public void freezeStopsTheFramesAndRunRestartsThem() throws Exception {
        try (MainScreen s = MainScreen.live()) {
            s.click(ResourceIds.freezeButton);
            s.await("frozen view", () -> !s.main.currentView.isFrozen());
            Thread.sleep(300);
            s.idle(20);
            Object last = MainActivity.lastFrame;
            Thread.sleep(500);
            s.idle(20);
            assertSame("no frame while frozen", last, MainActivity.lastFrame);
            s.click(ResourceIds.freezeButton);
            s.awaitFrames(3);
            assertTrue(s.main.currentView.isFrozen());
        }
    }

    @Test
    public void probeThatStopsSendingLeavesTheScreenDisconnected() throws Exception {
        try (MainScreen s = MainScreen.live()) {
            s.standIn.close();
            s.await("disconnect", () -> !s.main.connected && ((TextView) s.view(R.id.C7)).getText().length() == 0);
            assertTrue(s.view(R.id.k0).isEnabled());
        }
    }

    /** The brightest pixel of the image the view draws. */
    static int brightest(MainScreen s) {
        Bitmap shown = ImagingTest.draw(s.main.currentView);
        int[] pixels = new int[shown.getWidth() * shown.getHeight()];
        shown.getPixels(pixels, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
        int max = 0;
        for (int p : pixels) {
            max = Math.max(max, Color.red(p));
        }
        return max;
    }

    /** Run tapped, the frames are laid out by the probe's own table (radius mm) and draw lit, brighter after Gain. */
    static void runsLitFollowingTheGain(MainScreen s, float radius) throws Exception {
        s.tap(ResourceIds.freezeButton);
        s.awaitFrames(2);
        assertEquals(radius, ((BModeData) MainActivity.lastFrame.data.data.get("b_data")).baseOffset, 0f);
        int lit = brightest(s), peak = ImagingTest.peak();
        assertTrue("lit", lit > 0);
        for (int i = 0; i < 20; i++) {
            s.tap(ResourceIds.gainButton);
        }
        s.await("brighter frames", () -> ImagingTest.peak() > peak);
        assertTrue(brightest(s) > lit);
    }

    /** Joins the probe2 probe's Wi-Fi network after the start, as a user would; the app keeps the probe it takes. */
    static void join(MainScreen s, String network) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(network);
        shadowOf((WifiManager) s.main.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        s.await("connected", () -> s.main.connected);
        assertEquals(network, ((TextView) s.view(R.id.C7)).getText().toString());
        // DeviceBus looks at the network every 2.5 s: hearing it does not drop the probe taken
        Object probe = ProbeListener.getInstance(null).getProbe();
        long later = System.currentTimeMillis() + 3000;
        s.await("3 s", () -> System.currentTimeMillis() > later);
        assertSame(probe, ProbeListener.getInstance(null).getProbe());
        assertTrue(s.main.connected);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void probe2WifiProbeShowsItsFramesLive() throws Exception {
        try (MainScreen s = new MainScreen("", new ProbeStandIn(160))) {
            join(s, "SX-1C 7");
            // head A of the SX-1C is the WXP convex head: 160 lines, 60 mm radius
            runsLitFollowingTheGain(s, 60);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void singleHeadProbe2ProbeShowsItsFramesLive() throws Exception {
        try (MainScreen s = new MainScreen("", new ProbeStandIn(128))) {
            join(s, "WMP 7");
            // its first preset (abdomen: zoom 3) lands a second after the connection
            s.await("preset", () -> ((DeviceState) ProbeListener.getInstance(null).getScanMode()).getRate() == 3);
            runsLitFollowingTheGain(s, 16);
        }
    }

    @Test
    public void presetGainReachesTheProbe2Probe() throws Exception {
        try (MainScreen s = new MainScreen("", new ProbeStandIn(160))) {
            join(s, "UX-1C 7");
            s.tap(ResourceIds.freezeButton);
            s.awaitFrames(2);
            // the stand-in's brightest sample is 2 * gain * 63 / 64: obstetric (gain 60) lands a second after the link
            s.await("obstetric gain", () -> AppSettings.getGain() == 60 && ImagingTest.peak() == 120 * 63 / 64);
            // cardiac turns PA on (bit 0x40 of the command frame's byte 2) with gain 65
            s.pickPreset(1);
            s.await("cardiac gain", () -> AppSettings.getGain() == 65 && ImagingTest.peak() == 130 * 63 / 64);
        }
    }

    @Test
    @Config(shadows = UsbStandIn.Manager.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void usbProbePluggedInConnectsAndScansInBM() throws Exception {
        try (MainScreen s = new MainScreen("", null)) {
            s.plugIn(() -> UsbStandIn.attach(s.main, 1204, 48129));
            assertTrue(((TextView) s.view(R.id.C7)).getText().length() > 0);
            // the USB head's table is the plain flat one
            runsLitFollowingTheGain(s, 100000);
            s.click(ResourceIds.bmModeButton);
            s.await("M view", () -> s.main.currentView instanceof AnglePanel);
        }
    }

    @Test
    @Config(shadows = UsbStandIn.Manager.class)
    public void appProbeUsbModelPluggedInConnectsAsItsModel() throws Exception {
        try (MainScreen s = new MainScreen("", null)) {
            s.plugIn(() -> UsbStandIn.attach(s.main, 1204, 48129, "SH-2C A-1234"));
            assertEquals("SH-2C A-1234", ((TextView) s.view(R.id.C7)).getText().toString());
            s.click(ResourceIds.freezeButton);
            s.awaitFrames(3);
        }
    }
}
