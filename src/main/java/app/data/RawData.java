package app.data;

/**
 * An M-mode frame: the data of a B frame and the line the M trace is taken from.
 */
public class RawData extends DataSet {
    public int line;

    public static RawData withBmLine(DataSet frame, int line) {
        RawData raw = new RawData();
        raw.data.putAll(frame.data);
        raw.collectTime = frame.collectTime;
        raw.probeName = frame.probeName;
        raw.deviceId = frame.deviceId;
        raw.label = frame.label;
        raw.line = line;
        return raw;
    }
}
