package app.probe2;

/**
 * Head B of Mx6Probe. Its scan table is not in the code, so it keeps ScanParams' defaults.
 */
public class Mx6ChannelB extends DeviceBase {
    public Mx6ChannelB(String modelCode) {
        super(modelCode);
    }
}
