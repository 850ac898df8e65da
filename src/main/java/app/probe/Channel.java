package app.probe;

import java.util.List;
import java.util.Map;

public abstract class Channel implements MessageCodec.Handler {
    /**
     * A no-op instance whose defaults return null or false and never report ready.
     */
    public static final Channel IDLE = new Channel() {
    };
    public Listener listener;
    public LabeledSource info;
    public int index;

    @Override
    public void applyParams(Map map) {
    }

    @Override
    public byte[] loadData(String data) {
        return null;
    }

    public Setting getSetting(String name) {
        return null;
    }

    public LabeledSource getInfo() {
        return this.info;
    }

    /**
     * False by default; a session over a codec reports the codec's link.
     */
    public boolean isConnected() {
        return false;
    }

    /**
     * False by default; subclasses override this to report readiness.
     */
    public boolean isReady() {
        return false;
    }

    public void addListener(Listener l) {
        this.listener = l;
    }

    public void setInfo(LabeledSource info2) {
        this.info = info2;
    }

    /**
     * Hears a session's live state (onStateChanged), the keys of changed settings (onDevicesFound)
     * and its maps: {"raw_image": DataSet} for each frame, {"notice": ...} (onDataReceived).
     */
    interface Listener {
        void onStateChanged(boolean e);

        void onDevicesFound(List list);

        void onDataReceived(Map map);
    }
}
