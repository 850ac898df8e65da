package app.probe2;

/**
 * Head A of the SX-1C (Sx1cDevice). A WXP head: it scans with WxpProbe's convex (slow) table.
 */
public class Sx1cChannelA extends DeviceBase {
    public Sx1cChannelA(String modelCode) {
        super(modelCode);
        useTable(new WxpProbe(modelCode), 1);
    }
}
