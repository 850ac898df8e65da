package app.probe2;

/**
 * Head B of the SX-3C (Sx3cProbe). A WXP head: it scans with WxpProbe's linear (fast) table.
 */
public class Sx3cChannelB extends DeviceBase {
    public Sx3cChannelB(String modelCode) {
        super(modelCode);
        useTable(new WxpProbe(modelCode), 0);
    }
}
