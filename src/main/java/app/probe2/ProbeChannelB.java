package app.probe2;

/**
 * Head B of the SX-2CT and SX-2C and of DualWxpProbe (Sx2ctProbe, ProbeSx2c, DualWxpProbe). A WXP head: it scans with WxpProbe's convex (slow) table.
 */
public class ProbeChannelB extends DeviceBase {
    public ProbeChannelB(String modelCode) {
        super(modelCode);
        useTable(new WxpProbe(modelCode), 1);
    }
}
