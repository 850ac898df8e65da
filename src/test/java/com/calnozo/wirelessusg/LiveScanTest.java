package com.calnozo.wirelessusg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWifiInfo;

import app.data.BModeData;
import app.probe2.ProbeBase;
import app.probe2.ProbeWfp;
import app.settings.ResourceIds;
import app.usb.UsbAccess;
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

    /**
     * The probe2 probe's heads have no scan table in the code (no radius, angle or sampling clock), so the
     * connected probe gets the WFP table the code has (128 lines of 512 samples, flat 38.4 mm).
     */
    static void lendTable() {
        ProbeListener.getInstance(null).getProbe().scanParams = new ProbeWfp("WFP 1").scanParams;
    }

    /** The view shows, at depth mm on the middle line, the gray of a sample near that depth in the frame shown. */
    static void showsFrame(MainScreen s, double mm) {
        BModeData b = (BModeData) MainActivity.lastFrame.data.data.get("b_data");
        assertEquals(ProbeBase.computeAngle(38.4f), b.baseSpan, 0f);
        Bitmap shown = ImagingTest.draw(s.main.currentView);
        PointF p = s.main.currentView.getTransform().mapPoint(new PointF(0, (float) mm));
        Set<Integer> near = new HashSet<>();
        for (int i = -2, at = (int) (mm * b.zoomLevel / 770000); i <= 2; i++) {
            near.add(b.grayMap[b.data[b.width / 2 * b.height + at + i] & 255]);
        }
        int gray = Color.red(shown.getPixel((int) p.x, (int) p.y));
        assertTrue(gray + " in " + near, near.contains(gray));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void probe2WifiProbeShowsItsFramesLive() throws Exception {
        try (MainScreen s = new MainScreen("", new ProbeStandIn(128))) {
            // a probe found before bindViews would post to unbound views: the network is joined after the start,
            // and the probe taken once DeviceBus sees it (state 1 turns auto-connect back on)
            ProbeListener.getInstance(null).setAutoConnect(false);
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID("SX-1C 7");
            shadowOf((WifiManager) s.main.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
            s.await("connected", () -> s.main.connected);
            assertEquals("SX-1C 7", ((TextView) s.view(R.id.C7)).getText().toString());
            lendTable();
            s.click(ResourceIds.freezeButton);
            s.awaitFrames(2);
            showsFrame(s, 20);
            s.awaitFrames(1);
            showsFrame(s, 20);
        }
    }

    @Test
    @Config(shadows = UsbStandIn.Manager.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void usbProbePluggedInConnectsAndScansInBM() throws Exception {
        try (MainScreen s = new MainScreen("", null)) {
            // UsbStandIn.attach drops UsbAccess for a new test's application; the running app's stays
            java.lang.reflect.Field access = UsbAccess.class.getDeclaredField("instance");
            access.setAccessible(true);
            Object running = access.get(null);
            UsbStandIn.attach(s.main, 1204, 48129);
            access.set(null, running);
            s.main.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
            s.await("connected", () -> s.main.connected);
            lendTable();
            s.click(ResourceIds.freezeButton);
            s.awaitFrames(3);
            assertTrue(((TextView) s.view(R.id.C7)).getText().length() > 0);
            showsFrame(s, 20);
            s.click(ResourceIds.bmModeButton);
            s.await("M view", () -> s.main.currentView instanceof AnglePanel);
        }
    }

    @Test
    @Config(shadows = UsbStandIn.Manager.class)
    public void appProbeUsbModelPluggedInOnAProbeNetworkConnects() throws Exception {
        try (MainScreen s = new MainScreen("SH-2R A-1234", null)) {
            java.lang.reflect.Field access = UsbAccess.class.getDeclaredField("instance");
            access.setAccessible(true);
            Object running = access.get(null);
            UsbStandIn.attach(s.main, 1204, 48129, "SH-2C A-1234").setBlocks(256);
            access.set(null, running);
            s.main.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
            s.await("connected", () -> s.main.connected);
            assertEquals("SH-2C A-1234", ((TextView) s.view(R.id.C7)).getText().toString());
            s.click(ResourceIds.freezeButton);
            s.awaitFrames(3);
        }
    }
}
