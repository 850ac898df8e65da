package app.probe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Wi-Fi codec: two AsyncSockets to the probe's host, the state link (port 5003; heartbeats and setting
 * packets out, replies in) and the image link (port 5002; frames in). Adding a listener connects both; once
 * both are up the listeners hear start(). After open() a heartbeat every 100 ms sends what the handler gives
 * for HEART_BEAT and MAGNETIC_PARAMS_CONTROL, and every read goes to the handler keyed "socket_state" or
 * "socket_data". A link that drops, or stays silent longer than the timeout, closes the codec and the
 * listeners hear stop().
 * <p>
 * The host is the setting probe.host; its default is the probe's own address. The ports are app.probe2's
 * (the same probe family): app.probe names none.
 */
public class CodecDefault extends MessageCodec implements ConnectionListener {
    public static final int IMAGE_PORT = 5002;
    public static final int STATE_PORT = 5003;
    static final int HEARTBEAT_MS = 100;

    final String host;
    final List<Listener> listeners = new ArrayList<>();
    Handler handler;
    AsyncSocket state;
    AsyncSocket image;
    int timeout = 10000;
    volatile boolean connecting;
    volatile boolean started;
    volatile boolean opened;
    volatile boolean closing;
    boolean lostOnce;
    volatile long lastHeard;
    Thread heartbeat;

    public CodecDefault() {
        this(System.getProperty("probe.host", "192.168.1.1"));
    }

    /**
     * For a model whose B frame has that many lines; the frames carry their own length, so the codec needs
     * no more than the default.
     */
    public CodecDefault(int lines) {
        this();
    }

    public CodecDefault(String host) {
        this.host = host;
    }

    @Override
    public synchronized void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        if (!connecting && !closing) {
            connecting = true;
            lastHeard = System.currentTimeMillis();
            state = new AsyncSocket(this, AsyncSocket.LatencyProfile.PROBE_STATE);
            state.mode = 1;
            image = new AsyncSocket(this, AsyncSocket.LatencyProfile.ULTRA_HIGH);
            image.mode = 2;
            state.connect(host, STATE_PORT, 0);
            image.connect(host, IMAGE_PORT, 0);
            heartbeat = new Thread(this::beat, "CodecDefault-heartbeat");
            heartbeat.setDaemon(true);
            heartbeat.start();
        }
    }

    @Override
    public synchronized void setListener(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Override
    public void open() {
        opened = true;
    }

    @Override
    public boolean isOpen() {
        return connecting && !closing;
    }

    @Override
    public boolean isClosing() {
        return closing && (state.isConnected() || image.isConnected());
    }

    @Override
    public boolean isConnected() {
        return started && !closing && state.isConnected() && image.isConnected();
    }

    @Override
    public void close() {
        synchronized (this) {
            if (closing || !connecting) {
                return;
            }
            closing = true;
        }
        opened = false;
        state.disconnect();
        image.disconnect();
        if (heartbeat != null) {
            heartbeat.interrupt();
        }
    }

    @Override
    public void onConnected() {
        boolean now;
        synchronized (this) {
            now = !started && !closing && state.isConnected() && image.isConnected();
            if (now) {
                started = true;
                lastHeard = System.currentTimeMillis();
            }
        }
        if (now) {
            for (Listener l : new ArrayList<>(listeners)) {
                l.start();
            }
        }
    }

    @Override
    public void onDisconnected() {
        lost();
    }

    /**
     * The link is gone while the codec was not closing: close it and tell the listeners.
     */
    void lost() {
        synchronized (this) {
            if (closing || lostOnce) {
                return;
            }
            lostOnce = true;
        }
        close();
        for (Listener l : new ArrayList<>(listeners)) {
            l.stop();
        }
    }

    @Override
    public void onData(byte[] data, int mode, int length) {
        lastHeard = System.currentTimeMillis();
        Handler h = handler;
        if (opened && h != null) {
            Map map = new HashMap();
            map.put(mode == 2 ? "socket_data" : "socket_state", data);
            h.applyParams(map);
        }
    }

    void beat() {
        while (!closing) {
            try {
                Thread.sleep(HEARTBEAT_MS);
            } catch (InterruptedException e) {
                return;
            }
            if (System.currentTimeMillis() - lastHeard > timeout) {
                lost();
                return;
            }
            Handler h = handler;
            if (opened && h != null && state.isConnected()) {
                state.send(h.loadData(MessageType.HEART_BEAT.toString()), 0);
                state.send(h.loadData(MessageType.MAGNETIC_PARAMS_CONTROL.toString()), 0);
            }
        }
    }
}
