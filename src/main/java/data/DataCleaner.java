package data;

import android.content.Context;

import app.channel.ChannelStore;
import cache.ChannelCache;
import cache.DataCache;

/** Empties the frame stores (M-mode store, PW spectrum, PW frames) before a new session. */
public class DataCleaner {

    public static void clear(Context context) {
        ChannelStore.getInstance().reset();
        ChannelCache.getInstance().clear();
        DataCache.getInstance().clear();
    }
}
