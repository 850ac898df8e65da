package probe;

import java.util.ArrayList;

/** The header of a frame of raw sweep lines (M or PW): one item a line, in acquisition order. */
public class RawDataFrame extends FrameHeader {

    public RawDataFrame(java.util.Date timestamp, java.util.Map<String, Object> extras) {
        super(timestamp, extras);
    }

    public final Items items = new Items();

    /** One line of the sweep. */
    public static class RawDataItem {
        private final long time;

        public RawDataItem(long time) {
            this.time = time;
        }

        /** When the line was acquired, in milliseconds. */
        public long getTime() {
            return time;
        }
    }

    public static class Items extends ArrayList<RawDataItem> {
        public ArrayList<RawDataItem> toList() {
            return new ArrayList<>(this);
        }
    }
}
