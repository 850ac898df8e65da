package app.probe2;

/**
 * Head A of the SX-3C (Sx3cProbe). A WXP head: it scans with WxpProbe's convex (slow) table.
 */
public class Sx3cChannelA extends DeviceBase {
    public Sx3cChannelA(String modelCode) {
        super(modelCode);
        useTable(new WxpProbe(modelCode), 1);
    }
}
