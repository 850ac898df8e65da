package device;

import android.content.Context;

import app.probe2.UsbLink;
import preset.PresetStore;
import probe.ProbeListener;
import scan.ScannerControl;

/** Hands the application context to the probe layers that need one and reads the presets. */
public class DeviceRegistry {

    public static void register(Context context) {
        Context app = context.getApplicationContext();
        UsbLink.setAppContext(app);
        PresetStore.getInstance(app);
        ProbeListener.getInstance(app);
        ScannerControl.getInstance(app);
    }
}
