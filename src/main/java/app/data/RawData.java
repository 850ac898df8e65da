package app.data;

/**
 * An M-mode frame: the data of a B frame and the line the M trace is taken from, with that line's samples
 * (lineData) when b_data is a BModeData.
 */
public class RawData extends DataSet {
    public int line;
    public byte[] lineData;

    public static RawData withBmLine(DataSet frame, int line) {
        RawData raw = new RawData();
        raw.data.putAll(frame.data);
        raw.collectTime = frame.collectTime;
        raw.probeName = frame.probeName;
        raw.deviceId = frame.deviceId;
        raw.label = frame.label;
        raw.preset = frame.preset;
        raw.line = line;
        Object b = frame.data.get("b_data");
        if (b instanceof BModeData) {
            BModeData image = (BModeData) b;
            if (image.data != null && line >= 0 && line < image.width && (line + 1) * image.height <= image.data.length) {
                raw.lineData = new byte[image.height];
                System.arraycopy(image.data, line * image.height, raw.lineData, 0, image.height);
            }
        }
        return raw;
    }
}
