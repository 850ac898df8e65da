package app.probe2;

/**
 * Head A of the SX-5C (SplitDevice). A WXP head: it scans with WxpProbe's convex (slow) table.
 */
public class UsbPortA extends DeviceBase {
    public UsbPortA(String modelCode) {
        super(modelCode);
        useTable(new WxpProbe(modelCode), 1);
    }
}
