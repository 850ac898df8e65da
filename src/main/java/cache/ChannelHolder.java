package cache;

import android.content.Context;

/** Whether the channel buffers are open for a new scan session; set again when a session ends. */
public class ChannelHolder {
    private static ChannelHolder instance;
    private boolean active;

    public static synchronized ChannelHolder getInstance(Context context) {
        if (instance == null) {
            instance = new ChannelHolder();
        }
        return instance;
    }

    public synchronized void setActive(boolean active) {
        this.active = active;
    }
}
