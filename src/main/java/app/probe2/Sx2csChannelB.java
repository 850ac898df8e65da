package app.probe2;

/**
 * Head B of the SX-2CS (Sx2csDevice). Its scan table is not in the code, so it keeps ScanParams' defaults.
 */
public class Sx2csChannelB extends DeviceBase {
    public Sx2csChannelB(String modelCode) {
        super(modelCode);
    }
}
