package app.probe2;

/**
 * Head A of Mx9Probe. Its scan table is not in the code, so it keeps ScanParams' defaults.
 */
public class Mx9ChannelA extends DeviceBase {
    public Mx9ChannelA(String modelCode) {
        super(modelCode);
    }
}
