package probe;

import java.util.Date;
import java.util.Map;

/** What the cine buffer keeps of a frame besides its data: when it came, and its parts (b_data, pw_data, ...). */
public class FrameHeader {
    public Date timestamp;
    public Map<String, Object> extras;

    public FrameHeader(Date timestamp, Map<String, Object> extras) {
        this.timestamp = timestamp;
        this.extras = extras;
    }
}
