package app.data;

/**
 * The "power_data" part of a frame: like ColorData, with data holding the flow power of each box cell
 * (0 = none, up to 255).
 */
public class PowerData {
    public byte[] data;
    public byte[] raw;
    public int gain;
    public int wallFilter;
    public int prf;
    public float[] focus;
    public int top;
    public int bottom;
    public int left;
    public int right;
    public float steer;
    public boolean dual;
}
