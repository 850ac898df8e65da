package app.probe2;

/**
 * Head A of Mx6Probe, in two sides: channel 0 with PA off and channel 1 with PA on, which
 * PaScanConfig.setPaEnabled selects. Its scan tables are not in the code, so both keep ScanParams'
 * defaults.
 */
public class Mx6ChannelA extends DelegatingChannel {
    public Mx6ChannelA(String modelCode) {
        super(modelCode);
        primary = PaDeviceBase.withPa(modelCode, false);
        secondary = PaDeviceBase.withPa(modelCode, true);
        selectChannel(0);
    }
}
