package app.probe2;

/**
 * Head A of the SX-7T (ProbeSx7t). Its scan table is not in the code, so it keeps ScanParams' defaults.
 */
public class Sx7Part extends DeviceBase {
    public Sx7Part(String modelCode) {
        super(modelCode);
    }
}
