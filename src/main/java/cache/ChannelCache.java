package cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The PW spectrum of the live scan. Each PW frame's samples go to the channel (PW gate) of its index;
 * a channel keeps the samples of its last size frames, oldest first, and collect returns them as one
 * trace (the lines the spectrum view and the PW measures read). AnglePanel's frames are in
 * app.channel.ChannelStore; this cache serves the PW views (FocusPanel, ChartView).
 */
public class ChannelCache {
    private static ChannelCache instance;
    private int size = 8;
    private int channels = 4;
    private int index;
    private final Map<Integer, List<byte[]>> traces = new HashMap<>();

    public static synchronized ChannelCache getInstance() {
        if (instance == null) {
            instance = new ChannelCache();
        }
        return instance;
    }

    /** Frames kept per channel and the number of channels; drops what was kept. */
    public synchronized void configure(int size, int channels) {
        this.size = size;
        this.channels = channels;
        clear();
    }

    /** The channel the next samples go to; indices beyond the channel count wrap. */
    public synchronized void setIndex(int index) {
        this.index = Math.floorMod(index, channels);
    }

    /** Adds a frame's samples to the current channel and returns that channel's trace. */
    public synchronized byte[] collect(byte[] samples) {
        List<byte[]> trace = traces.get(index);
        if (trace == null) {
            trace = new ArrayList<>();
            traces.put(index, trace);
        }
        trace.add(samples);
        while (trace.size() > size) {
            trace.remove(0);
        }
        int length = 0;
        for (byte[] block : trace) {
            length += block.length;
        }
        byte[] out = new byte[length];
        int offset = 0;
        for (byte[] block : trace) {
            System.arraycopy(block, 0, out, offset, block.length);
            offset += block.length;
        }
        return out;
    }

    public synchronized void clear() {
        traces.clear();
        index = 0;
    }
}
