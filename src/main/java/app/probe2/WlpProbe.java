/*
 * Single-head probe with type code WLP. The constructor fills the inherited scan parameters with
 * fixed values: focus depth 38.4 with the rate derived from it, 128 lines of 512 samples, and
 * four-entry gain, zoom and divisor tables. It then registers presets for each application.
 */
package app.probe2;

public class WlpProbe extends AbstractScanProbe {
    public WlpProbe(String code) {
        super(code);
        setTypeCode("WLP");
        this.scanParams.minDepth = 100000;
        // The rate is derived from the same 38.4 that becomes focusDepth, so changing one means
        // changing the other.
        this.scanParams.rate = ProbeBase.computeAngle(38.4f);
        ScanParams scanParams = this.scanParams;
        scanParams.enabled = true;
        scanParams.focusDepth = 38.4f;
        scanParams.lineCount = 128;
        scanParams.sampleCount = 512;
        int[] gainTable = scanParams.gainTable;
        gainTable[0] = 512;
        gainTable[1] = 512;
        gainTable[2] = 512;
        gainTable[3] = 512;
        int[] zoomTable = scanParams.zoomTable;
        zoomTable[0] = 40;
        zoomTable[1] = 60;
        zoomTable[2] = 80;
        zoomTable[3] = 100;
        // The lookup curve is created from the parameter 1.3 here, while WxpProbe picks curve 5 by
        // index.
        scanParams.lookupTable = CurveTables.getInstance().createTable(1.3f);
        this.scanParams.scaleFactor = 50000000;
        int[] divisors = this.scanParams.divisors;
        divisors[0] = 5;
        divisors[1] = 8;
        divisors[2] = 10;
        divisors[3] = 13;
        // Each preset names an application with a gain and a zoom. Thyroid has the highest of both
        // (80 and 3), msk the lowest (40 and 1), and the rest use 60 and 2.
        this.setPresets( ""
                + "{"
                + "'thyroid':{"
                + "'gain':80,"
                + "'zoom':3"
                + "},"
                + "'smallparts':{"
                + "'gain':60,"
                + "'zoom':2,'"
                + "},"
                + "'pediatrics':{"
                + "'gain':60,"
                + "'zoom':2,'"
                + "},"
                + "'vascular':{"
                + "'gain':60,"
                + "'zoom':2,'"
                + "},"
                + "'carotid':{"
                + "'gain':60,"
                + "'zoom':2,'"
                + "},"
                + "'breast':{"
                + "'gain':60,"
                + "'zoom':2,'"
                + "},"
                + "'msk':{"
                + "'gain':40,"
                + "'zoom':1,'"
                + "}"
                + "}"
                + "");

    }
}
