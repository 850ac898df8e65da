package app.probe;

import java.util.Map;

/**
 * A connection to a probe. A model's createStatus() gives its codec, and createSession(codec) the
 * Channel that runs over it (probe.md §1). The codec classes (the Wi-Fi codec, ProbeSession2,
 * ScanController) fill in the rest.
 */
public abstract class MessageCodec {
    /**
     * The codec of no probe, which never connects (BaseDevice.DEFAULT gives it).
     */
    public static final MessageCodec IDLE = new MessageCodec() {
    };

    /**
     * The session side of a codec: the settings to send and the blobs to read.
     */
    public interface Handler {
        void applyParams(Map map);

        byte[] loadData(String key);
    }
}
