package app.probe2;

/**
 * Head B of the SX-5C (SplitDevice). A WXP head: it scans with WxpProbe's linear (fast) table.
 */
public class UsbPortB extends DeviceBase {
    public UsbPortB(String modelCode) {
        super(modelCode);
        useTable(new WxpProbe(modelCode), 0);
    }
}
