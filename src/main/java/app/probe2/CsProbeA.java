package app.probe2;

/**
 * Head A of the SX-4CS (DualCsProbe). Its scan table is not in the code, so it keeps ScanParams' defaults.
 */
public class CsProbeA extends DeviceBase {
    public CsProbeA(String modelCode) {
        super(modelCode);
    }
}
