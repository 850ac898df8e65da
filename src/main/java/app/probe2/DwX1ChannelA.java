package app.probe2;

/**
 * Head A of the DW-X1 (DwX1Device), in two sides: channel 0 with PA off and channel 1 with PA on, which
 * PaScanConfig.setPaEnabled selects. Its scan tables are not in the code, so both keep ScanParams'
 * defaults.
 */
public class DwX1ChannelA extends DelegatingChannel {
    public DwX1ChannelA(String modelCode) {
        super(modelCode);
        primary = PaDeviceBase.withPa(modelCode, false);
        secondary = PaDeviceBase.withPa(modelCode, true);
        selectChannel(0);
    }
}
