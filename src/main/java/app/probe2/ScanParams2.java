package app.probe2;

/**
 * The second table of a probe: two row sets of up to four values for each of the four zoom levels,
 * with primaryColumns and secondaryColumns filled, and the bounds the image filters use.
 */
public class ScanParams2 {
    public int primaryColumns;
    public float[][] primaryTable = new float[4][4];
    public int secondaryColumns;
    public float[][] secondaryTable = new float[4][4];
    public float lowerBound;
    public float upperBound;
}
