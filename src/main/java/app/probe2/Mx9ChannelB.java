package app.probe2;

/**
 * Head B of Mx9Probe. Its scan table is not in the code, so it keeps ScanParams' defaults.
 */
public class Mx9ChannelB extends DeviceBase {
    public Mx9ChannelB(String modelCode) {
        super(modelCode);
    }
}
