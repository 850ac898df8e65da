package app.probe2;

/**
 * Head A of the SX-2CS (Sx2csDevice). A WXP head: it scans with WxpProbe's convex (slow) table.
 */
public class Sx2csChannelA extends DeviceBase {
    public Sx2csChannelA(String modelCode) {
        super(modelCode);
        useTable(new WxpProbe(modelCode), 1);
    }
}
