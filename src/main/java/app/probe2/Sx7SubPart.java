package app.probe2;

/**
 * Head B of the SX-7T (ProbeSx7t). Its scan table is not in the code, so it keeps ScanParams' defaults.
 */
public class Sx7SubPart extends DeviceBase {
    public Sx7SubPart(String modelCode) {
        super(modelCode);
    }
}
