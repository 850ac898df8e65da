package com.calnozo.wirelessusg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.settings.ResourceIds;
import app.usb.UsbAccess;
import base.R;
import com.calnozo.wirelessusg.usview.AnglePanel;
import com.calnozo.wirelessusg.usview.BaseView;
import common.ListItem;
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
            s.await("frozen view", () -> s.main.currentView.isFrozen());
            Thread.sleep(300);
            s.idle(20);
            Object last = MainActivity.lastFrame;
            Thread.sleep(500);
            s.idle(20);
            assertSame("no frame while frozen", last, MainActivity.lastFrame);
            s.click(ResourceIds.freezeButton);
            s.awaitFrames(3);
            assertFalse(s.main.currentView.isFrozen());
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

    @Test
    @Config(shadows = UsbStandIn.Manager.class)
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
            s.click(ResourceIds.freezeButton);
            s.awaitFrames(3);
            assertTrue(((TextView) s.view(R.id.C7)).getText().length() > 0);
            assertTrue(MainActivity.lastFrame.data.data.get("b_data") instanceof app.data.BModeData);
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
