package app.probe2;

/**
 * Head B of the SX-7T (ProbeSx7t). A WXP head: it scans with WxpProbe's linear (fast) table.
 */
public class Sx7SubPart extends DeviceBase {
    public Sx7SubPart(String modelCode) {
        super(modelCode);
        useTable(new WxpProbe(modelCode), 0);
    }
}
