package app.probe2;

/**
 * Head A of BridgeDevice, in two sides: channel 0 with PA off and channel 1 with PA on, which
 * PaScanConfig.setPaEnabled selects. Both sides scan with
 * WxpProbe's convex (slow) table: a WXP head.
 */
public class UsbPortA2 extends DelegatingChannel {
    public UsbPortA2(String modelCode) {
        super(modelCode);
        primary = PaDeviceBase.withPa(modelCode, false);
        secondary = PaDeviceBase.withPa(modelCode, true);
        useTable(new WxpProbe(modelCode), 1);
    }
}
