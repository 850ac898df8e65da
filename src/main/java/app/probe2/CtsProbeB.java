package app.probe2;

/**
 * Head B of the SX-1CTS (DualCtsProbe). Its scan table is not in the code, so it keeps ScanParams' defaults.
 */
public class CtsProbeB extends DeviceBase {
    public CtsProbeB(String modelCode) {
        super(modelCode);
    }
}
