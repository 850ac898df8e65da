package app.probe2;

/**
 * Head B of BridgeDevice. A WXP head: it scans with WxpProbe's linear (fast) table.
 */
public class UsbPortB2 extends DeviceBase {
    public UsbPortB2(String modelCode) {
        super(modelCode);
        useTable(new WxpProbe(modelCode), 0);
    }
}
