package app.data;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * One frame as the probe layers hand it to the UI: its parts keyed b_data (BModeData), color_data (ColorData),
 * power_data (PowerData), pw_data (PwData), and miscs (the split's extras, e.g. needle_data).
 * time, deviceModel, deviceSerial, transducer and preset say where the frame came from.
 */
public class DataSet
{
    public Map<String, Object> data = new HashMap<>();
    public Date time;
    public String deviceModel;
    public String deviceSerial;
    public String transducer;
    public String preset;
}
