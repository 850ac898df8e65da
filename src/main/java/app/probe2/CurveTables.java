package app.probe2;

/**
 * Builds the 256-entry gray maps (lookupTable) of the probe tables.
 */
public class CurveTables {
    private static CurveTables instance;

    public static synchronized CurveTables getInstance() {
        if (instance == null) {
            instance = new CurveTables();
        }
        return instance;
    }

    /**
     * Power curve: level x maps to 255 * (x / 255) ^ gamma. Gamma 1.0 is the identity.
     */
    public byte[] createTable(float gamma) {
        return createCurveTable(0.0, 1.0, 1.0, gamma);
    }

    /**
     * Straight line through 0 with the given slope, cut at 255.
     */
    public byte[] buildScaledCurve(float scale) {
        return createCurveTable(0.0, scale, 1.0, 1.0);
    }

    /**
     * Curve number index of the power curves: gamma 1 + index / 10, so 5 gives 1.5.
     */
    public byte[] curveForIndex(int index) {
        return createTable(1.0f + index / 10.0f);
    }

    /**
     * With x the level over 255: levels up to knee follow knee * (x / knee) ^ gamma, levels above it
     * stay x; the result times scale plus offset is cut to 0..1 and scaled back to 255.
     */
    public byte[] createCurveTable(double offset, double scale, double knee, double gamma) {
        byte[] table = new byte[256];
        for (int i = 0; i < 256; i++) {
            double x = i / 255.0;
            double y = x <= knee ? knee * Math.pow(x / knee, gamma) : x;
            y = offset + scale * y;
            table[i] = (byte) Math.round(255 * Math.max(0.0, Math.min(1.0, y)));
        }
        return table;
    }
}
