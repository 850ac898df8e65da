package app.probe2;

/**
 * Head A of the SX-2CT and of DualWxpProbe (Sx2ctProbe, DualWxpProbe), in two sides: channel 0 with PA off and channel 1 with PA on, which
 * PaScanConfig.setPaEnabled selects. Both sides scan with
 * WxpProbe's linear (fast) table: a WXP head.
 */
public class LinearChannelA extends DelegatingChannel {
    public LinearChannelA(String modelCode) {
        super(modelCode);
        primary = PaDeviceBase.withPa(modelCode, false);
        secondary = PaDeviceBase.withPa(modelCode, true);
        useTable(new WxpProbe(modelCode), 0);
    }
}
