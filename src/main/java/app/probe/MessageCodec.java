package app.probe;

import java.util.Map;

/**
 * A connection to a probe. A model's createStatus() gives its codec, and createSession(codec) the
 * Channel that runs over it. The codec connects once a Listener is added, tells it
 * start() when the probe is reached and stop() when the link is lost; open() (the session's) starts
 * the exchange: the Handler gets what the probe sends and gives what goes out on each heartbeat.
 * The methods here do nothing; the codec classes (CodecDefault, ProbeSession2, ScanController) fill
 * them in.
 */
public abstract class MessageCodec {
    /**
     * The codec of no probe, which never connects (BaseDevice.DEFAULT gives it).
     */
    public static final MessageCodec IDLE = new MessageCodec() {
    };

    /**
     * What a heartbeat asks the session for.
     */
    public enum MessageType {
        HEART_BEAT, MAGNETIC_PARAMS_CONTROL
    }

    /**
     * The session side of a codec: applyParams takes what the probe sent, keyed by the link it came
     * on ("socket_data" for image data, "socket_state" for state), and loadData gives the bytes to
     * send for a MessageType, or null.
     */
    public interface Handler {
        void applyParams(Map map);

        byte[] loadData(String key);
    }

    /**
     * Told when the probe is reached (start) and when the link is lost (stop).
     */
    public interface Listener {
        void start();

        void stop();
    }

    public void addListener(Listener listener) {
    }

    public void setListener(Handler handler) {
    }

    /**
     * Starts the exchange with the handler.
     */
    public void open() {
    }

    public void close() {
    }

    /**
     * True from the first connect until the codec is closed or its link lost.
     */
    public boolean isOpen() {
        return false;
    }

    public boolean isClosing() {
        return false;
    }

    public boolean isConnected() {
        return false;
    }

    /**
     * How long, in ms, the probe may take to answer the connect and then between two messages.
     */
    public void setTimeout(int timeout) {
    }
}
