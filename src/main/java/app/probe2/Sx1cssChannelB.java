package app.probe2;

/**
 * Head B of the SX-1CSS (Sx1cssProbe). Its scan table is not in the code, so it keeps ScanParams' defaults.
 */
public class Sx1cssChannelB extends DeviceBase {
    public Sx1cssChannelB(String modelCode) {
        super(modelCode);
    }
}
