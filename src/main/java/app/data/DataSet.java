package app.data;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * One frame as the probe layers hand it to the UI: its parts keyed b_data (BModeData), color_data (ColorData),
 * power_data (PowerData), pw_data (PwData), and miscs (the split's extras, e.g. needle_data).
 */
public class DataSet
{
    public Map<String, Object> data = new HashMap<>();
    /** When the frame was taken, and from which probe (name, type) and head (label); preset is its config. */
    public Date collectTime;
    public String probeName;
    public String deviceId;
    public String label;
    public String preset;
}
