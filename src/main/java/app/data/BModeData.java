package app.data;

/**
 * The "b_data" part of a frame: the B image and the scan state it was taken with.
 * data holds width lines of height samples each, line after line (data[line * height + sample]), one byte
 * per sample; enhanced is the same image after the enhancer (or null). baseOffset is the probe's radius in mm
 * (100000 for a linear probe, 0 for a phased one) and baseSpan the angle its lines span in radians.
 */
public class BModeData {
    public byte[] data;
    public byte[] enhanced;
    public boolean hasDynamicRange;
    public float steerDegree;
    public int width;
    public int height;
    public float baseOffset;
    public float baseSpan;
    public int[] grayMap;
    public int gain;
    public int zoomStep;
    public float zoomWeight;
    public float zoomLevel;
    public int dynamicRange;
    public int enhanceLevel;
    public int harmonicIndex;
    public float harmonicValue;
    public float[] focus;
    public boolean compound;
    public float scale;
    public boolean showDepth;
}
