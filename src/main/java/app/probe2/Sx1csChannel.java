package app.probe2;

/**
 * Head A of the SX-1CS (Sx1csProbe). A WXP head: it scans with WxpProbe's convex (slow) table.
 */
public class Sx1csChannel extends DeviceBase {
    public Sx1csChannel(String modelCode) {
        super(modelCode);
        useTable(new WxpProbe(modelCode), 1);
    }
}
