package common;

import java.util.Date;
import java.util.Map;

import app.data.DataSet;
import probe.FrameHeader;

/**
 * One frame of the cine buffer: its data set (b_data, color_data, power_data, pw_data; a composite view
 * replaces it by a CompositeData), the header the cine and measure code read (arrival time, the frame's
 * parts; a RawDataFrame for PW and M frames), the frame's state map (miscs) the views show, and the PW spectrum collected up to this frame.
 */
public class ListItem {
    public DataSet data;
    public FrameHeader header;
    public Map info;
    public byte[] pwTrace;

    public ListItem(DataSet data) {
        this.data = data;
        // Sweep frames (PW, M) carry a RawDataFrame header: the Doppler time measures read it.
        header = data.data.containsKey("pw_data") || data instanceof app.data.RawData
                ? new probe.RawDataFrame(new Date(), data.data) : new FrameHeader(new Date(), data.data);
        info = (Map) data.data.get("miscs");
    }
}
