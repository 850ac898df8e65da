package app.probe2;

/**
 * Head A of the SX-7T (ProbeSx7t). A WXP head: it scans with WxpProbe's convex (slow) table.
 */
public class Sx7Part extends DeviceBase {
    public Sx7Part(String modelCode) {
        super(modelCode);
        useTable(new WxpProbe(modelCode), 1);
    }
}
