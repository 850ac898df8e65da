package app.channel;

import java.util.ArrayList;
import java.util.List;

/**
 * The shared store of the frames of the current scan; a scan state resets it when it leaves mode 1.
 * Kept minimal here (what app.probe2 calls); the UI's frame and cine stores build on it.
 */
public class ChannelStore {
    /** The value a frame of each channel (0 normal, 1 the "Line" channel) is tagged with, and the peak setting of aligned and plain frames. */
    public static class Settings {
        public int[] channelValues = {0, 1};
        public int alignedPeak = 1;
        public int defaultPeak = 0;
    }

    private static ChannelStore instance;
    protected final List<Object> frames = new ArrayList<>();
    public final Settings settings = new Settings();
    /** The harmonic blend levels by code; FrameRecorder codes a level as the index of the nearest. */
    protected final float[] levels = {0, 7, 12, 16, 20, 25, 30, 35};

    public static synchronized ChannelStore getInstance() {
        if (instance == null) {
            instance = new ChannelStore();
        }
        return instance;
    }

    public float getLevel(byte code) {
        return levels[code & 7];
    }

    public synchronized void reset() {
        frames.clear();
    }
}
