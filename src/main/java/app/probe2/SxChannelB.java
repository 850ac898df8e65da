package app.probe2;

/**
 * Head B of the SX-8CX (SxProbe). A WXP head: it scans with WxpProbe's linear (fast) table.
 */
public class SxChannelB extends DeviceBase {
    public SxChannelB(String modelCode) {
        super(modelCode);
        useTable(new WxpProbe(modelCode), 0);
    }
}
