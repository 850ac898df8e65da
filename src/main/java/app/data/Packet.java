package app.data;

/**
 * The B-mode part (b_data) of a frame from a USB probe (app.probe2.FrameRecorder): a BModeData whose data holds
 * the raw lines, with the rendered image and the scan values it was taken with.
 */
public class Packet extends BModeData {
    public byte[] image;
    public boolean valid;
    public boolean align;
    public int compoundPhase, level, rateValue, rateStep, seq, channelValue, offset, phase, peakSettings;
    public String serial, model;
    public float offsetX, offsetY, spacing;
}
