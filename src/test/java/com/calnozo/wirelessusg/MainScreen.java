package com.calnozo.wirelessusg;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import java.io.Closeable;
import java.time.Duration;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import app.probe.ScanManager;
import standin.ProbeStandIn;

/**
 * The host's part of the start, for the start example and the tests: the stand-in probe on this machine,
 * its Wi-Fi network's name (DeviceBus reads it), MainActivity built and resumed by Robolectric, and its main
 * looper run while the probe's threads post to it. close() stops the probe and forgets the app's singletons,
 * which outlive a Robolectric test's application.
 */
class MainScreen implements Closeable {
    final ProbeStandIn standIn;
    final MainActivity main;
    final ActivityController<MainActivity> controller;

    /** network: the Wi-Fi network's name, e.g. "SH-2R A-1234" (app.probe) or "SX-1C 7" (app.probe2); probe: null for none. */
    MainScreen(String network, ProbeStandIn probe) throws Exception {
        forgetAll();
        System.setProperty("probe.host", "127.0.0.1");
        this.standIn = probe == null ? null : probe.start();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(network);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // the views are bound 10 ms after onCreate: that time passes before the probe's first message, as on a device
        controller = Robolectric.buildActivity(MainActivity.class).create();
        idle(20);
        controller.start().postCreate(null).resume().visible();
        main = controller.get();
        idle(100);
    }

    /** The SH-2R stand-in, connected, and running after a tap on Run. */
    static MainScreen live() throws Exception {
        MainScreen screen = new MainScreen("SH-2R A-1234", new ProbeStandIn("SH-2R A-1234"));
        try {
            screen.await("connected", () -> screen.main.connected);
            screen.click(app.settings.ResourceIds.freezeButton);
            screen.awaitFrames(3);
            return screen;
        } catch (Throwable e) {
            screen.close();
            throw e;
        }
    }

    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void await(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            idle(20);
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(30);
        }
        throw new AssertionError("no " + what + " within 15 s");
    }

    /** Waits until n more frames have reached the screen's cine buffer. */
    void awaitFrames(int n) throws InterruptedException {
        int[] seen = {0};
        Object[] last = {MainActivity.lastFrame};
        await(n + " frames", () -> {
            if (MainActivity.lastFrame != last[0]) {
                last[0] = MainActivity.lastFrame;
                seen[0]++;
            }
            return seen[0] >= n;
        });
    }

    View view(int id) {
        return main.findViewById(id);
    }

    /** The content of the popup window shown last. */
    static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** A user's tap: only on a view that is shown and enabled. */
    void tap(int id) {
        View v = view(id);
        org.junit.Assert.assertTrue("shown and enabled", v.getVisibility() == View.VISIBLE && v.isEnabled());
        click(id);
    }

    /** Plugs a USB stand-in probe in (attach: UsbStandIn.attach) and waits for the connection. */
    void plugIn(Runnable attach) throws Exception {
        // UsbStandIn.attach drops UsbAccess for a new test's application; the running app's stays
        java.lang.reflect.Field access = app.usb.UsbAccess.class.getDeclaredField("instance");
        access.setAccessible(true);
        Object running = access.get(null);
        attach.run();
        access.set(null, running);
        main.sendBroadcast(new android.content.Intent(android.hardware.usb.UsbManager.ACTION_USB_DEVICE_ATTACHED));
        await("connected", () -> main.connected);
    }

    /** Taps the preset button and picks the list's row. */
    void pickPreset(int row) {
        tap(app.settings.ResourceIds.presetButton);
        android.widget.ListView list = popup().findViewById(app.settings.ResourceIds.popupList);
        View picked = list.getAdapter().getView(row, null, list);
        long t = android.os.SystemClock.uptimeMillis();
        picked.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        picked.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
    }

    void click(int id) {
        view(id).performClick();
        idle(20);
    }

    @Override
    public void close() {
        try {
            controller.pause().stop().destroy();
            ScanManager scans = ScanManager.getInstance(null);
            scans.stopPolling();
            // a poll already under way still runs once (and may open a codec): wait for it, then stop
            if (ScanManager.getExecutor() != null) {
                ScanManager.getExecutor().submit(() -> { }).get(10, java.util.concurrent.TimeUnit.SECONDS);
            }
            scans.stop();
            java.lang.reflect.Field listeners = ScanManager.class.getDeclaredField("listeners");
            listeners.setAccessible(true);
            ((java.util.List<?>) listeners.get(scans)).clear();
            probe.ProbeListener.getInstance(null).setAutoConnect(false);
            probe.ProbeListener.getInstance(null).release();
            scan.ScannerControl.getInstance(null).release(false);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            if (standIn != null) {
                standIn.close();
            }
            forgetAll();
        }
    }

    static void forgetAll() {
        forget(device.DeviceBus.class, app.probe.ScanManager.class, probe.ProbeListener.class, scan.ScannerControl.class,
                app.usb.UsbAccess.class, preset.PresetStore.class, app.probe2.AppPreferences.class,
                display.DisplayController.class, cache.ChannelCache.class, cache.ChannelHolder.class, cache.DataCache.class,
                app.channel.ChannelStore.class, cine.GuideOverlay.class, ImageSaver.class, ReportBridge.class);
        for (String panel : new String[]{"AnglePanel", "ChartView", "ColorPanel", "DepthPanel", "DualProbeView", "FlipPanel",
                "FocusPanel", "FrequencyPanel", "GainPanel", "InfoPanel", "MeasurePanel", "ModePanel"}) {
            try {
                forget(Class.forName("com.calnozo.wirelessusg.usview." + panel));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        MainActivity.instance = null;
        MainActivity.lastFrame = null;
        AppSettings.setNeedleEnabled(false);
        com.calnozo.wirelessusg.usview.USBiopsyView.mode = 0;
    }

    /** Drops each class's singleton, stopping its timer first. */
    static void forget(Class<?>... classes) {
        for (Class<?> c : classes) {
            try {
                java.lang.reflect.Field instance = c.getDeclaredField("instance");
                instance.setAccessible(true);
                Object o = instance.get(null);
                if (o != null) {
                    for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                        if (f.getType() == Timer.class) {
                            f.setAccessible(true);
                            Timer t = (Timer) f.get(o);
                            if (t != null) {
                                t.cancel();
                            }
                        }
                    }
                }
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
