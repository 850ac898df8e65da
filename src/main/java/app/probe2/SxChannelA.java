package app.probe2;

/**
 * Head A of the SX-8CX (SxProbe). Its scan table is not in the code, so it keeps ScanParams' defaults.
 */
public class SxChannelA extends DeviceBase {
    public SxChannelA(String modelCode) {
        super(modelCode);
    }
}
