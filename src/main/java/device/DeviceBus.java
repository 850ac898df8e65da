package device;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.usb.UsbAccess;

/**
 * Tells which probe family the probe attached over USB, else the Wi-Fi network the device is on, belongs
 * to, by its name ("SL-6P 0012"): 2 when the model is allowed (app.probe's, found by ScanManager), 1 when
 * it is registered (app.probe2's, found by ProbeListener), 0 otherwise. The state listener hears the first
 * state and every change.
 */
public class DeviceBus {

    public interface StateListener {
        void onStateChange(int state);
    }

    private static DeviceBus instance;
    private Context context;
    private List registered = new ArrayList();
    private List allowed = new ArrayList();
    private StateListener listener;
    private Timer timer;
    private int state = -1;

    public static synchronized DeviceBus getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceBus();
        }
        if (context != null) {
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    /** The name of the Wi-Fi network the device is on, "" when none is known. */
    public static String wifiName(Context context) {
        WifiManager wifi = context == null ? null : (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        String name = info == null || info.getSSID() == null ? "" : info.getSSID().replace("\"", "");
        return name.equals(WifiManager.UNKNOWN_SSID) ? "" : name;
    }

    public synchronized void setRegistered(List models) {
        registered = models;
    }

    public synchronized void setAllowed(List models) {
        allowed = models;
    }

    public synchronized void setStateListener(StateListener listener) {
        this.listener = listener;
    }

    /** Tells the state now and, when watching, every 2.5 s after it changes. */
    public void start(boolean watch) {
        check();
        synchronized (this) {
            if (watch && timer == null) {
                timer = new Timer(true);
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        check();
                    }
                }, 2500, 2500);
            }
        }
    }

    synchronized void check() {
        UsbAccess usb = UsbAccess.findAccess(null);
        UsbAccess.UsbSession session = usb != null ? usb.getSession() : null;
        String product = session != null ? session.device.getProductName() : null;
        int now = product != null ? stateOf(product) : 0;
        if (now == 0) {
            now = stateOf(wifiName(context));
        }
        if (now == state) {
            return;
        }
        state = now;
        if (listener != null) {
            listener.onStateChange(now);
        }
    }

    private int stateOf(String name) {
        int space = name.indexOf(' ');
        String model = space > 0 ? name.substring(0, space) : name;
        return allowed.contains(model) ? 2 : registered.contains(model) ? 1 : 0;
    }
}
