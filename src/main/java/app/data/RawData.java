package app.data;

/**
 * A BM (M-mode) frame: the B frame's parts plus the M line, the samples of b_data along line.
 */
public class RawData extends DataSet {
    public int line;
    public byte[] lineData;

    /**
     * The frame as an M-mode frame for line (clamped to the image): same parts and origin, and the line's
     * samples copied out of b_data.
     */
    public static DataSet withLine(DataSet frame, int line) {
        RawData raw = new RawData();
        raw.data = frame.data;
        raw.time = frame.time;
        raw.deviceModel = frame.deviceModel;
        raw.deviceSerial = frame.deviceSerial;
        raw.transducer = frame.transducer;
        raw.preset = frame.preset;
        BModeData b = (BModeData) frame.data.get("b_data");
        if (b != null && b.data != null && b.width > 0 && b.height > 0) {
            raw.line = Math.max(0, Math.min(line, b.width - 1));
            raw.lineData = new byte[b.height];
            System.arraycopy(b.data, raw.line * b.height, raw.lineData, 0, Math.min(b.height, b.data.length - raw.line * b.height));
        } else {
            raw.line = line;
        }
        return raw;
    }
}
