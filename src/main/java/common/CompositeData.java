package common;

import app.data.DataSet;

/**
 * A triplex frame: the B frame's parts with the colour (or power) part of the last colour frame and the
 * PW part laid over them. Colour and power replace each other.
 */
public class CompositeData extends DataSet {

    public CompositeData(DataSet frame) {
        data.putAll(frame.data);
    }

    public void setColorData(DataSet frame) {
        data.remove("power_data");
        data.put("color_data", frame.data.get("color_data"));
    }

    public void setPowerData(DataSet frame) {
        data.remove("color_data");
        data.put("power_data", frame.data.get("power_data"));
    }

    /** The PW part (app.data.PwData) of this or an earlier frame. */
    public void setPwData(Object pw) {
        data.put("pw_data", pw);
    }
}
