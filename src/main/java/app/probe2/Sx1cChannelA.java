package app.probe2;

/**
 * Head A of the SX-1C (Sx1cDevice). Its scan table is not in the code, so it keeps ScanParams' defaults.
 */
public class Sx1cChannelA extends DeviceBase {
    public Sx1cChannelA(String modelCode) {
        super(modelCode);
    }
}
