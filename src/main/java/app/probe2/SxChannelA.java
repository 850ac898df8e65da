package app.probe2;

/**
 * Head A of the SX-8CX (SxProbe). A WXP head: it scans with WxpProbe's convex (slow) table.
 */
public class SxChannelA extends DeviceBase {
    public SxChannelA(String modelCode) {
        super(modelCode);
        useTable(new WxpProbe(modelCode), 1);
    }
}
