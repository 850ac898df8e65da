package app.probe2;

/**
 * Head B of the SX-4CS (DualCsProbe). A WXP head: it scans with WxpProbe's linear (fast) table.
 */
public class CsProbeB extends DeviceBase {
    public CsProbeB(String modelCode) {
        super(modelCode);
        useTable(new WxpProbe(modelCode), 0);
    }
}
