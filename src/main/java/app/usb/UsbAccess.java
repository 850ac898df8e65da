package app.usb;

import android.content.Context;

/**
 * The app's access to USB-attached probes. findAccess(context) makes the one instance for the app's context;
 * findAccess(null) gives it, or null before it was made. The attach and session side is the USB path's
 * (issue 11).
 */
public class UsbAccess {
    private static UsbAccess instance;
    final Context context;

    UsbAccess(Context context) {
        this.context = context;
    }

    public static synchronized UsbAccess findAccess(Context context) {
        if (instance == null && context != null) {
            instance = new UsbAccess(context.getApplicationContext());
        }
        return instance;
    }
}
