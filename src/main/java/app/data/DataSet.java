package app.data;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * One frame as the probe layers hand it to the UI: its parts keyed b_data, color_data, power_data, pw_data
 * (and the frame's state map under miscs).
 */
public class DataSet
{
    public Map<String, Object> data = new HashMap<>();
    /** When the frame was taken, and from which probe (name, type) and head (label). */
    public Date collectTime;
    public String probeName;
    public String deviceId;
    public String label;
}
