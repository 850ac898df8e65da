package scan;

import android.content.Context;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import app.usb.UsbAccess;
import com.calnozo.wirelessusg.AppSettings;
import device.DeviceBus;
import probe.ProbeListener;

/**
 * Looks, once a second while started, for an app.probe2 probe to connect: an open USB probe that is
 * not one of app.probe's models (AppSettings.secondaryDevices, which ScanManager routes by their product
 * name), else a Wi-Fi network named after one of AppSettings.primaryDevices ("SX-1C 1234"). It stops at
 * the first probe ProbeListener takes; release(true) looks again.
 */
public class ScannerControl {
    private static ScannerControl instance;
    private Context context;
    private Timer timer;

    public static synchronized ScannerControl getInstance(Context context) {
        if (instance == null) {
            instance = new ScannerControl();
        }
        if (context != null) {
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    public synchronized void start() {
        if (timer != null) {
            return;
        }
        timer = new Timer(true);
        // the first look a second from now: MainActivity binds its views before a probe is reported
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                search();
            }
        }, 1000, 1000);
    }

    /** Stops looking; with resume, looks again from now on. */
    public synchronized void release(boolean resume) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (resume) {
            start();
        }
    }

    void search() {
        // the bus hears a new network's state (and the app drops what it had) before its probe is taken
        DeviceBus.getInstance(null).start(false);
        ProbeListener probes = ProbeListener.getInstance(null);
        if (probes.getProbe() != null) {
            return;
        }
        UsbAccess usb = UsbAccess.get(null);
        String product = usb != null && usb.getSession() != null ? usb.getSession().device.getProductName() : null;
        int cut = product != null ? product.indexOf(' ') : -1;
        if (cut > 0 && Arrays.asList(AppSettings.secondaryDevices).contains(product.substring(0, cut))) {
            return;
        }
        if (usb != null && usb.getSession() != null) {
            found(probes.connect((product != null ? product : "USB") + " " + usb.getSession().device.getDeviceId(), true));
            return;
        }
        String name = DeviceBus.wifiName(context);
        int space = name.indexOf(' ');
        if (space > 0 && Arrays.asList(AppSettings.primaryDevices).contains(name.substring(0, space))) {
            found(probes.connect(name, false));
        }
    }

    private synchronized void found(boolean connected) {
        if (connected && timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
