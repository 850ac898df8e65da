package app.probe2;

/**
 * Head B of the SX-1CSS (Sx1cssProbe). A WXP head: it scans with WxpProbe's linear (fast) table.
 */
public class Sx1cssChannelB extends DeviceBase {
    public Sx1cssChannelB(String modelCode) {
        super(modelCode);
        useTable(new WxpProbe(modelCode), 0);
    }
}
