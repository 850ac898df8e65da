package app.probe2;

/**
 * Head B of the SX-1C, SX-1CS and SX-8CT (Sx1cDevice, Sx1csProbe, ProbeSx8ct). A WXP head: it scans with WxpProbe's linear (fast) table.
 */
public class LinearChannelB extends DeviceBase {
    public LinearChannelB(String modelCode) {
        super(modelCode);
        useTable(new WxpProbe(modelCode), 0);
    }
}
