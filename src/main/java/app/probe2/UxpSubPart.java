package app.probe2;

/**
 * Head B of ProbeUxp. Its scan table is not in the code, so it keeps ScanParams' defaults.
 */
public class UxpSubPart extends DeviceBase {
    public UxpSubPart(String modelCode) {
        super(modelCode);
    }
}
