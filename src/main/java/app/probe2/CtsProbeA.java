package app.probe2;

/**
 * Head A of the SX-1CTS (DualCtsProbe). A WXP head: it scans with WxpProbe's convex (slow) table.
 */
public class CtsProbeA extends DeviceBase {
    public CtsProbeA(String modelCode) {
        super(modelCode);
        useTable(new WxpProbe(modelCode), 1);
    }
}
