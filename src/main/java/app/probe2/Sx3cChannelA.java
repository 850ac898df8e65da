package app.probe2;

/**
 * Head A of the SX-3C (Sx3cProbe). Its scan table is not in the code, so it keeps ScanParams' defaults.
 */
public class Sx3cChannelA extends DeviceBase {
    public Sx3cChannelA(String modelCode) {
        super(modelCode);
    }
}
