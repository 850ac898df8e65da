package app.probe2;

/**
 * Head B of the SX-4CS (DualCsProbe). Its scan table is not in the code, so it keeps ScanParams' defaults.
 */
public class CsProbeB extends DeviceBase {
    public CsProbeB(String modelCode) {
        super(modelCode);
    }
}
