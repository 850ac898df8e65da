package app.probe2;

/**
 * Head A of the SX-2C (ProbeSx2c). Its scan table is not in the code, so it keeps ScanParams' defaults.
 */
public class Sx2cPart extends DeviceBase {
    public Sx2cPart(String modelCode) {
        super(modelCode);
    }
}
