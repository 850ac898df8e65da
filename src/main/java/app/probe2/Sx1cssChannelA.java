package app.probe2;

/**
 * Head A of the SX-1CSS (Sx1cssProbe). A WXP head: it scans with WxpProbe's convex (slow) table.
 */
public class Sx1cssChannelA extends DeviceBase {
    public Sx1cssChannelA(String modelCode) {
        super(modelCode);
        useTable(new WxpProbe(modelCode), 1);
    }
}
