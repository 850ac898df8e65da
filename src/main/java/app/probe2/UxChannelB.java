package app.probe2;

/**
 * Head B of the UX-1C (UxProbe). Its scan table is not in the code, so it keeps ScanParams' defaults.
 */
public class UxChannelB extends DeviceBase {
    public UxChannelB(String modelCode) {
        super(modelCode);
    }
}
