package app.probe2;

/**
 * Head A of the SX-2CS (Sx2csDevice). Its scan table is not in the code, so it keeps ScanParams' defaults.
 */
public class Sx2csChannelA extends DeviceBase {
    public Sx2csChannelA(String modelCode) {
        super(modelCode);
    }
}
