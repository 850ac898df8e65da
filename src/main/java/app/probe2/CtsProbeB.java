package app.probe2;

/**
 * Head B of the SX-1CTS (DualCtsProbe). A WXP head: it scans with WxpProbe's linear (fast) table.
 */
public class CtsProbeB extends DeviceBase {
    public CtsProbeB(String modelCode) {
        super(modelCode);
        useTable(new WxpProbe(modelCode), 0);
    }
}
