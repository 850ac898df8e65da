package app.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * The one access to the USB probe (app.usb, connection and usb name it): it looks among the attached
 * devices for the vendor and product ids it is sent, asks for permission, opens the probe and keeps
 * the open session, and tells its listeners when a probe is attached or detached. The first lookup
 * passes a context; later ones pass null and get the same instance (null before the first).
 */
public class UsbAccess {

    public static class UsbRequest {
        public int vendorId;
        public int productId;
    }

    /** The open probe: its device and connection. */
    public static class UsbSession {
        public UsbDevice device;
        public UsbDeviceConnection connection;
    }

    /** Told when a probe is attached or detached; onUsbIdle and onUsbEvent are the same two under ScanController's names. */
    public interface Listener {
        default void onAttached() {
            onUsbIdle();
        }

        default void onDetached() {
            onUsbEvent();
        }

        default void onUsbIdle() {
        }

        default void onUsbEvent() {
        }
    }

    /** The same listener under ProbeSession2's names: onReset on attach, onClosed on detach. */
    public interface ResetListener extends Listener {
        void onReset();

        void onClosed();

        @Override
        default void onAttached() {
            onReset();
        }

        @Override
        default void onDetached() {
            onClosed();
        }
    }

    static final String ACTION_PERMISSION = "app.usb.USB_PERMISSION";
    private static UsbAccess instance;

    private final Context context;
    private final UsbManager manager;
    private final List<UsbRequest> requests = new ArrayList<>();
    private final List<Listener> listeners = new ArrayList<>();
    private UsbSession session;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                detach(device);
            } else if (!ACTION_PERMISSION.equals(intent.getAction())
                    || intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                scan();
            }
        }
    };

    private UsbAccess(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        manager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_PERMISSION);
        ContextCompat.registerReceiver(this.context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public static synchronized UsbAccess getInstance(Context context) {
        if (instance == null && context != null) {
            instance = new UsbAccess(context);
        }
        return instance;
    }

    public static UsbAccess instance(Context context) {
        return getInstance(context);
    }

    public static UsbAccess forContext(Context context) {
        return getInstance(context);
    }

    public static UsbAccess get(Context context) {
        return getInstance(context);
    }

    public static UsbAccess findAccess(Context context) {
        return getInstance(context);
    }

    /**
     * Adds a probe's vendor and product id to those looked for, and looks at once.
     */
    public void send(UsbRequest request) {
        synchronized (this) {
            requests.add(request);
        }
        scan();
    }

    public synchronized UsbSession getSession() {
        return session;
    }

    public synchronized void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void register(ResetListener listener) {
        addListener(listener);
    }

    public void unregister(ResetListener listener) {
        removeListener(listener);
    }

    /**
     * Opens the first attached device that was asked for, or asks for permission to.
     */
    void scan() {
        UsbSession opened = null;
        synchronized (this) {
            if (session != null || manager == null) {
                return;
            }
            for (UsbDevice device : manager.getDeviceList().values()) {
                if (!wanted(device)) {
                    continue;
                }
                if (!manager.hasPermission(device)) {
                    Intent intent = new Intent(ACTION_PERMISSION).setPackage(context.getPackageName());
                    manager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE));
                    continue;
                }
                UsbDeviceConnection connection = manager.openDevice(device);
                if (connection == null) {
                    continue;
                }
                connection.claimInterface(device.getInterface(0), true);
                opened = new UsbSession();
                opened.device = device;
                opened.connection = connection;
                session = opened;
                break;
            }
        }
        if (opened != null) {
            for (Listener listener : listenersCopy()) {
                listener.onAttached();
            }
        }
    }

    private boolean wanted(UsbDevice device) {
        for (UsbRequest request : requests) {
            if (request.vendorId == device.getVendorId() && request.productId == device.getProductId()) {
                return true;
            }
        }
        return false;
    }

    void detach(UsbDevice device) {
        synchronized (this) {
            if (session == null || (device != null && !device.getDeviceName().equals(session.device.getDeviceName()))) {
                return;
            }
            session.connection.close();
            session = null;
        }
        for (Listener listener : listenersCopy()) {
            listener.onDetached();
        }
    }

    private synchronized List<Listener> listenersCopy() {
        return new ArrayList<>(listeners);
    }
}
