package app.probe2;

/**
 * A probe's scan table. minDepth is the array's radius of curvature (100000 for the flat linear
 * arrays), rate the field of view in radians, focusDepth the width of a flat array. The four slots
 * of gainTable, zoomTable and divisors belong to the four zoom levels. A head whose table is not in
 * the code keeps these defaults, the plainest table that draws: a flat array of 128 lines of 512
 * samples, 38.4 mm wide, 40 to 100 mm deep, no sampling clock (the depth gives the sample spacing)
 * and the linear gray map.
 */
public class ScanParams {
    public float minDepth = 100000;
    public float rate = ProbeBase.computeAngle(38.4f);
    public boolean enabled;
    public float focusDepth = 38.4f;
    public int lineCount = 128;
    public int sampleCount = 512;
    public int[] gainTable = new int[4];
    public int[] zoomTable = {40, 60, 80, 100};
    public byte[] lookupTable = CurveTables.getInstance().createTable(1.0f);
    public float scaleFactor;
    public int[] divisors = new int[4];
    public int boardCount;
    /** Where the image's first sample lies, in mm, and the distance between two lines. */
    public float offsetX, offsetY, spacing;

    /**
     * Gain of the filter for zoom level i.
     */
    public float getGain(int i) {
        return gainTable[i];
    }
}
