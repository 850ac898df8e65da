package app.probe2;

/**
 * Head A of the SX-1CSS (Sx1cssProbe). Its scan table is not in the code, so it keeps ScanParams' defaults.
 */
public class Sx1cssChannelA extends DeviceBase {
    public Sx1cssChannelA(String modelCode) {
        super(modelCode);
    }
}
