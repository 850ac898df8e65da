package app.probe2;

/**
 * Head B of the SX-8CX (SxProbe). Its scan table is not in the code, so it keeps ScanParams' defaults.
 */
public class SxChannelB extends DeviceBase {
    public SxChannelB(String modelCode) {
        super(modelCode);
    }
}
