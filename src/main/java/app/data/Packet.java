package app.data;

/**
 * The B-mode part (b_data) of a frame from a USB probe (app.probe2.FrameRecorder): the raw lines, the
 * rendered image and the scan values it was taken with.
 */
public class Packet {
    public byte[] rawData;
    public byte[] image;
    public boolean valid;
    public boolean align;
    public int compoundPhase, level, gain, rateValue, rateStep, seq, channelValue, offset, phase, peakSettings;
    public String serial, model;
    public float offsetX, offsetY, spacing, scale;
}
