package app.probe2;

/**
 * Head B of the SX-2CT and SX-2C and of DualWxpProbe (Sx2ctProbe, ProbeSx2c, DualWxpProbe). Its scan table is not in the code, so it keeps ScanParams' defaults.
 */
public class ProbeChannelB extends DeviceBase {
    public ProbeChannelB(String modelCode) {
        super(modelCode);
    }
}
