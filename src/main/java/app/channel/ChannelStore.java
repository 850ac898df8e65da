package app.channel;

import java.util.ArrayList;
import java.util.List;

/**
 * The shared store of the frames of the current scan; a scan state resets it when it leaves mode 1.
 * Kept minimal here (what app.probe2 calls); the UI's frame and cine stores build on it.
 */
public class ChannelStore {
    private static ChannelStore instance;
    protected final List<Object> frames = new ArrayList<>();

    public static synchronized ChannelStore getInstance() {
        if (instance == null) {
            instance = new ChannelStore();
        }
        return instance;
    }

    public synchronized void reset() {
        frames.clear();
    }
}
