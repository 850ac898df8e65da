package app.probe2;

/**
 * Head B of the SX-2CS (Sx2csDevice). A WXP head: it scans with WxpProbe's linear (fast) table.
 */
public class Sx2csChannelB extends DeviceBase {
    public Sx2csChannelB(String modelCode) {
        super(modelCode);
        useTable(new WxpProbe(modelCode), 0);
    }
}
