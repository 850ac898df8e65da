package app.probe2;

/**
 * Head A of the SX-1CTS (DualCtsProbe). Its scan table is not in the code, so it keeps ScanParams' defaults.
 */
public class CtsProbeA extends DeviceBase {
    public CtsProbeA(String modelCode) {
        super(modelCode);
    }
}
