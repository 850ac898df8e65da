package cache;

import java.util.ArrayList;
import java.util.List;

import app.data.DataSet;
import com.calnozo.wirelessusg.AppSettings;

/**
 * The PW frames the PW and triplex views draw their sweep from. In append mode (live and cine stepping)
 * each frame is added, up to the cine loop count; otherwise (a frame drawn on its own, as an export does)
 * a frame replaces what was kept.
 */
public class DataCache {
    private static DataCache instance;
    private final List<DataSet> frames = new ArrayList<>();
    private boolean append = true;

    public static synchronized DataCache getInstance() {
        if (instance == null) {
            instance = new DataCache();
        }
        return instance;
    }

    public synchronized void setAppend(boolean append) {
        this.append = append;
    }

    public synchronized void add(DataSet frame) {
        if (!append) {
            frames.clear();
        }
        frames.add(frame);
        while (frames.size() > AppSettings.cineLoopCount) {
            frames.remove(0);
        }
    }

    public synchronized void clear() {
        frames.clear();
    }
}
