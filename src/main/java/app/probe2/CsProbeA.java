package app.probe2;

/**
 * Head A of the SX-4CS (DualCsProbe). A WXP head: it scans with WxpProbe's convex (slow) table.
 */
public class CsProbeA extends DeviceBase {
    public CsProbeA(String modelCode) {
        super(modelCode);
        useTable(new WxpProbe(modelCode), 1);
    }
}
