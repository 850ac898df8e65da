package app.probe2;

/**
 * Head A of the SX-2C (ProbeSx2c). A WXP head: it scans with WxpProbe's linear (fast) table.
 */
public class Sx2cPart extends DeviceBase {
    public Sx2cPart(String modelCode) {
        super(modelCode);
        useTable(new WxpProbe(modelCode), 0);
    }
}
