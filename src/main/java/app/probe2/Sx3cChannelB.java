package app.probe2;

/**
 * Head B of the SX-3C (Sx3cProbe). Its scan table is not in the code, so it keeps ScanParams' defaults.
 */
public class Sx3cChannelB extends DeviceBase {
    public Sx3cChannelB(String modelCode) {
        super(modelCode);
    }
}
