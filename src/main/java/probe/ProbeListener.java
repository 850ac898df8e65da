package probe;

import android.content.Context;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

import app.data.DataSet;
import app.probe2.ConvexProbeWmp;
import app.probe2.DeviceState;
import app.probe2.DualCsProbe;
import app.probe2.DwX1Device;
import app.probe2.Mx6Probe;
import app.probe2.Mx9Probe;
import app.probe2.ProbeBase;
import app.probe2.ProbeHeadUnit;
import app.probe2.ProbeMessageHandler;
import app.probe2.ProbeSx2c;
import app.probe2.ProbeSx7t;
import app.probe2.ProbeSx8ct;
import app.probe2.ProbeWfpAlt;
import app.probe2.ScanMode;
import app.probe2.SplitDevice;
import app.probe2.Sx1cDevice;
import app.probe2.Sx1cssProbe;
import app.probe2.Sx1csProbe;
import app.probe2.Sx2csDevice;
import app.probe2.Sx2ctProbe;
import app.probe2.Sx3cProbe;
import app.probe2.SxProbe;
import app.probe2.Ux2dProbe;
import app.probe2.UxProbe;
import app.probe2.WhpProbeSettings;
import app.probe2.WlpProbe;
import app.probe2.WupProbeWithTables;
import scan.ScannerControl;

/**
 * The app.probe2 probe manager. connect builds the probe a name (a Wi-Fi SSID, or a USB probe's name)
 * stands for, its scan state and link, and reports to the callback (MainActivity's DeviceCallback):
 * 8001 the probe (onImage), 8002 linked 1 / 0 (onFreeze), 8003 scanning 1 / 0 (onRun), 8006 each frame
 * while scanning (onFrame). With auto-connect on, ScannerControl looks for a probe to connect.
 */
public class ProbeListener implements DeviceState.Observer, app.probe2.ProbeListener {
    private static ProbeListener instance;
    private Context context;
    private ProbeMessageHandler callback;
    private ProbeBase probe;
    private ScanMode scanMode;
    private boolean scanning;
    private boolean linked;
    private Timer watch;

    /** A call with a context keeps it (for ScannerControl); the others may pass null. */
    public static synchronized ProbeListener getInstance(Context context) {
        if (instance == null) {
            instance = new ProbeListener();
        }
        if (context != null) {
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    /**
     * The probe of a name: "SX-1C 1234" (an SSID) is an SX-1C; a single-head probe, and an MX-6 or MX-9,
     * is named after its type code ("WLP 1234"); USB probes are heads of their own.
     */
    static ProbeBase create(String name, boolean usb) {
        if (usb) {
            return new ProbeHeadUnit(name);
        }
        int space = name.indexOf(' ');
        switch (space > 0 ? name.substring(0, space) : name) {
            case "SX-1C": return new Sx1cDevice(name);
            case "SX-1CS": return new Sx1csProbe(name);
            case "SX-1CSS": return new Sx1cssProbe(name);
            case "SX-2C": return new ProbeSx2c(name);
            case "SX-2CS": return new Sx2csDevice(name);
            case "SX-2CT": return new Sx2ctProbe(name);
            case "SX-3C": return new Sx3cProbe(name);
            case "SX-4CS": return new DualCsProbe(name);
            case "SX-5C": return new SplitDevice(name);
            case "SX-7T": return new ProbeSx7t(name);
            case "SX-8CT": return new ProbeSx8ct(name);
            case "SX-8CX": return new SxProbe(name);
            case "UX-1C": return new UxProbe(name);
            case "UX-2D": return new Ux2dProbe(name);
            case "DW-X1": return new DwX1Device(name);
            case "WFP": return new ProbeWfpAlt(name);
            case "WLP": return new WlpProbe(name);
            case "WHP": return new WhpProbeSettings(name);
            case "WMP": return new ConvexProbeWmp(name);
            case "WUP": return new WupProbeWithTables(name);
            case "MX6": return new Mx6Probe(name);
            case "MX9": return new Mx9Probe(name);
            default: return null;
        }
    }

    public synchronized ProbeBase getProbe() {
        return probe;
    }

    public synchronized ScanMode getScanMode() {
        return scanMode;
    }

    public synchronized void setCallback(ProbeMessageHandler callback) {
        this.callback = callback;
    }

    public synchronized void setAutoConnect(boolean on) {
        if (on) {
            ScannerControl.getInstance(context).start();
        } else {
            ScannerControl.getInstance(context).release(false);
        }
    }

    /**
     * Makes the probe of this name and starts its link; false when no probe has the name. The probe
     * is reported at once, its link (8002) when it comes up.
     */
    public synchronized boolean connect(String name, boolean usb) {
        ProbeBase made = create(name, usb);
        if (made == null) {
            return false;
        }
        release();
        probe = made;
        scanMode = made.buildSnapshot();
        if (scanMode instanceof DeviceState) {
            ((DeviceState) scanMode).observer = this;
            ((DeviceState) scanMode).listener = this;
        }
        scanMode.open();
        scanMode.start();
        post(8001, 0, probe);
        watch = new Timer(true);
        watch.schedule(new TimerTask() {
            @Override
            public void run() {
                checkLink();
            }
        }, 100, 200);
        return true;
    }

    private synchronized void checkLink() {
        ScanMode state = scanMode;
        boolean now = state instanceof DeviceState ? ((DeviceState) state).isCapturing() : state != null && state.isConnected();
        if (now != linked) {
            linked = now;
            post(8002, now ? 1 : 0, null);
        }
    }

    /** Closes the probe's link and drops the probe and its state. */
    public synchronized void release() {
        if (watch != null) {
            watch.cancel();
            watch = null;
        }
        if (scanMode != null) {
            scanMode.stop();
            scanMode.close();
        }
        scanMode = null;
        probe = null;
        linked = false;
        scanning = false;
    }

    /** Ends the connection to the probe, as if its link were lost. */
    public synchronized void disconnect() {
        boolean had = probe != null;
        release();
        if (had) {
            post(8002, 0, null);
        }
    }

    public synchronized boolean isScanning() {
        return scanning;
    }

    /** Runs (true) or freezes (false) the probe. */
    public synchronized void setScanning(boolean on) {
        ScanMode state = scanMode;
        if (state instanceof app.probe2.BaseSettings) {
            app.probe2.BaseSettings settings = (app.probe2.BaseSettings) state;
            if (settings.getEnabled() != on) {
                settings.toggleEnabled();
            }
        }
        if (state instanceof DeviceState) {
            ((DeviceState) state).setRunning(on);
        }
        running(on);
    }

    private synchronized void running(boolean on) {
        if (on != scanning && scanMode != null) {
            scanning = on;
            post(8003, on ? 1 : 0, null);
        }
    }

    @Override
    public void onFrame(DataSet frame) {
        synchronized (this) {
            if (!scanning) {
                return;
            }
        }
        post(8006, 0, frame);
    }

    @Override
    public void onRunningChanged(boolean running) {
        running(running);
    }

    @Override
    public void onEnabledChanged(boolean enabled) {
        running(enabled);
    }

    private void post(int what, int arg1, Object obj) {
        ProbeMessageHandler target;
        synchronized (this) {
            target = callback;
        }
        if (target != null) {
            Message.obtain(target, what, arg1, 0, obj).sendToTarget();
        }
    }
}
