package app.data;

/**
 * The "pw_data" part of a frame: the PW settings of the frame, data (the suffix as the probe sent it),
 * compactBlocks (its occupied 512-byte header sectors, packed) and dataBlocks (its 128-byte spectrum
 * lines, padding dropped; see app.probe.BlockDataBuffer). index is the PW gate the samples belong to (0; a
 * second gate is 1).
 */
public class PwData {
    public int index;
    public Float f0;
    public int prf;
    public float scale;
    public float rate;
    public float[] focus;
    public int steer;
    public int gain;
    public int dynamicRange;
    public int volumeTarget;
    public int volumeTotal;
    public float volumeGain;
    public int volumeAlt;
    public int angle;
    public byte[] data;
    public byte[] compactBlocks;
    public byte[] dataBlocks;
    public boolean dual;
}
