package app.probe2;

/**
 * Head A of the SX-1CS (Sx1csProbe). Its scan table is not in the code, so it keeps ScanParams' defaults.
 */
public class Sx1csChannel extends DeviceBase {
    public Sx1csChannel(String modelCode) {
        super(modelCode);
    }
}
