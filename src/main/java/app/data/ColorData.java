package app.data;

/**
 * The "color_data" part of a frame: the colour box (lines left..right, samples top..bottom of the B image),
 * raw as the probe sent it and data as the colour stage computed it (one byte per box cell, line after line:
 * 0 = no flow, else a signed velocity), with the colour settings of the frame.
 */
public class ColorData {
    public byte[] data;
    public byte[] raw;
    public Float f0;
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
