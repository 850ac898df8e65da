/*
 * Runs a single background loop that repeatedly picks a network route through two connectors and
 * builds a matching device and status codec. It then fans connection, data and state events out to
 * registered ScanListeners. startPolling starts a loop on the shared executor that calls scanOnce
 * every 2.5 seconds until stopPolling clears the running flag. Each scanOnce sets device, status
 * and state under the instance lock. start() then turns that device and codec into a session
 * Channel, so it needs at least one completed scan first. stop() closes the codec and resets the
 * fields to their idle values.
 */
package app.probe;

import android.content.Context;

import app.data.DataSet;
import app.usb.UsbAccess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScanManager implements MessageCodec.Listener, Channel.Listener
{
    /**
     * Shared static. setExecutor may set it; startPolling makes a daemon thread for it when none was
     * set.
     */
    private static ExecutorService executor;
    /**
     * Created lazily by getInstance; the first caller's Context is the only one kept.
     */
    private static ScanManager instance;
    private ConnectionCallback fallbackScanner = null;
    private BaseDevice device;
    /**
     * Volatile because the polling loop reads it on the executor thread while stopPolling writes
     * it on the caller's thread.
     */
    private volatile boolean running;
    private Timer timer;
    private Context context;
    /**
     * Copy-on-write, so the index loops in the callbacks never fail if addListener adds a listener
     * during dispatch; entries are cast to ScanListener when read.
     */
    private List listeners = new CopyOnWriteArrayList<>();
    private RouteInfo state = RouteInfo.NONE;
    private ConnectionCallback primaryScanner = null;
    private MessageCodec status = MessageCodec.IDLE;
    private boolean started = false;
    private Channel result = Channel.IDLE;
    private List ssidList;

    public static ExecutorService getExecutor()
    {
        return executor;
    }

    /**
     * Connectors and UsbAccess are created only on the first call and reused afterwards. If the
     * current codec is open or closing, the scan only calls onDisconnect on the primary connector
     * and keeps the existing route and device.
     */
    private void scanOnce()
    {
        if (this.fallbackScanner == null) {
            this.fallbackScanner = new DefaultConnector();
        }
        if (this.primaryScanner == null) {
            this.primaryScanner = new WifiConnector(this.context);
        }
        if (UsbAccess.findAccess(null) == null) {
            UsbAccess.findAccess(this.context);
        }
        synchronized(this) {
            if (status.isOpen() || status.isClosing()) {
                primaryScanner.onDisconnect();
                return;
            }
            // The fallback connector chooses first. Only when it returns NONE does the primary
            // connector choose, and the result goes to createDevice rather than
            // createSecondaryDevice.
            state = fallbackScanner.selectLink(ssidList, state, started, result.isConnected());
            if (state == RouteInfo.NONE) {
                state = primaryScanner.selectLink(ssidList, state, started, result.isConnected());
                device = DeviceFactory.getInstance().createDevice(state);
            } else {
                device = DeviceFactory.getInstance().createSecondaryDevice(state);
            }
            for (int i = 0; i < listeners.size(); i++) {
                ScanListener listener = (ScanListener)listeners.get(i);
                listener.onState(state);
            }
            // Replaces status with a fresh codec from the new device and registers this object as
            // its listener, so later codec events arrive here.
            status = device.createStatus();
            status.addListener(this);
            status.setTimeout(10000);
            
        }
    }
     

    public static void setExecutor(ExecutorService executorService)
    {
        executor = executorService;
    }

    /**
     * The class-level lock makes sure concurrent first calls create only one instance.
     */
    public static synchronized ScanManager getInstance(Context context)
    {
        if (instance == null) {
            instance = new ScanManager(context);
        }
        return instance;
    }

    private ScanManager(Context context)
    {
        this.context = context;
    }

    /**
     * Only the first call after construction or stop() creates a session. It uses the device and
     * codec left by the latest scanOnce and reports the new channel through onRunning(true, ...).
     */
    @Override
    public void start()
    {
       synchronized(this) {
           if (!started) {
               started = true;
               result = device.createSession(status);
               result.addListener(this);
               for (int i = 0; i < listeners.size(); i++) {
                   ScanListener scanListener = (ScanListener)listeners.get(i);
                   scanListener.onRunning(true, result);
               }
           }
       }
    }

    @Override
    public void onStateChanged(boolean z)
    {
        for (int i = 0; i < listeners.size(); i++) {
            ScanListener listener = (ScanListener)listeners.get(i);
            listener.onEnabled(z);
        }
    }

    @Override
    public void onDevicesFound(List list)
    {
        for (int i = 0; i < listeners.size(); i++) {
            ScanListener scanListener = (ScanListener)listeners.get(i);
            scanListener.onDevices(list);
        }
    }

    /**
     * Closes the codec before putting the IDLE placeholders back and clears both connectors' ids.
     * onRunning(false, Channel.IDLE) is sent only if start() had run.
     */
    @Override
    public void stop()
    {
        synchronized(this) {
            status.close();
            status = MessageCodec.IDLE;
            state = RouteInfo.NONE;
            if (fallbackScanner != null) {
                fallbackScanner.clearIds();
            }
            if (primaryScanner != null) {
                primaryScanner.clearIds();
            }
            if (started) {
                started = false;
                result = Channel.IDLE;
                for (int i = 0; i < listeners.size(); i++) {
                    ScanListener scanListener = (ScanListener)listeners.get(i);
                    scanListener.onRunning(false, result);
                }
            }
        }
    }

    /**
     * The two keys are checked independently, so a map holding both triggers both callbacks,
     * notice first; any other keys are ignored.
     */
    @Override
    public void onDataReceived(Map map)
    {
        if (map.containsKey("notice")) {
            Map map2 = (Map)map.get("notice");
            for (int i = 0; i < listeners.size(); i++) {
                ScanListener listener = (ScanListener)listeners.get(i);
                listener.onNotice(map2);
            }
        }
        if (map.containsKey("raw_image")) {
            DataSet rawImage = (DataSet)map.get("raw_image");
            for (int i = 0; i < listeners.size(); i++) {
                ScanListener scanListener = (ScanListener)listeners.get(i);
                scanListener.onRawImage(rawImage);
            }
        }
    }

    /**
     * Duplicate registrations are skipped, and the method returns true either way.
     */
    public synchronized boolean addListener(ScanListener listener)
    {
        if (listeners.contains(listener)) {
            return true;
        }
        listeners.add(listener);
        return true;
    }
    
    /**
     * ssidList is replaced on every call, while a second loop is started only when none is
     * running. Calling this twice therefore just switches the list the running loop reads on its
     * next scan.
     */
    public synchronized void startPolling(String[] ssids) 
    {
        
        if (timer != null) {

            timer.cancel();

            timer = null;

        }

        ssidList = Arrays.asList(ssids);

        if (executor == null) {
            // Created only when setExecutor supplied none. The single daemon thread named
            // "ScanManager" does not keep the process alive.
            executor = Executors.newSingleThreadExecutor(r -> {
                Thread thread = new Thread(r, "ScanManager");
                thread.setDaemon(true);
                return thread;
            });
        }

       // Polls the connectors every 2.5 seconds until stopPolling() is called
       if (!this.running && !executor.isShutdown()) {
            running = true;
            executor.execute(new Runnable() {
                @Override
                public void run()
                {
                    // The loop sleeps before scanning, so the first scan runs 2.5 s after startup.
                    // After stopPolling, at most the scan already under way completes.
                    while (ScanManager.this.running) {
                        try {
                            Thread.sleep(2500);
                        }
                        catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                        scanOnce();
                    }
                }
            });
        }

    }

    /**
     * Ends the loop and disconnects both connectors. It does not close the codec or session;
     * stop() does that.
     */
    public synchronized void stopPolling() {

        this.running = false;

        if (this.timer != null) {

            this.timer.cancel();

            this.timer = null;

        }

        if (primaryScanner != null) {

            primaryScanner.onDisconnect();

        }

        if (fallbackScanner != null) {

            fallbackScanner.onDisconnect();

        }

    }

    /**
     * Receives the events ScanManager forwards. Callbacks may run on the polling thread or the
     * thread that delivers codec and channel events.
     */
    public interface ScanListener
    {
        void onNotice(Map map);

        void onDevices(List list);

        void onRawImage(DataSet rawImage);

        void onEnabled(boolean z);

        void onState(RouteInfo routeInfo);

        void onRunning(boolean z, Channel connection);
    }


    
}
