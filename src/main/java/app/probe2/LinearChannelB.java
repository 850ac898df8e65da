package app.probe2;

/**
 * Head B of the SX-1C, SX-1CS and SX-8CT (Sx1cDevice, Sx1csProbe, ProbeSx8ct). Its scan table is not in the code, so it keeps ScanParams' defaults.
 */
public class LinearChannelB extends DeviceBase {
    public LinearChannelB(String modelCode) {
        super(modelCode);
    }
}
