package app.probe2;

/**
 * Head A of the SX-8CT and the UX-1C (ProbeSx8ct, UxProbe), in two sides: channel 0 with PA off and channel 1 with PA on, which
 * PaScanConfig.setPaEnabled selects. Both sides scan with
 * WxpProbe's convex (slow) table: a WXP head.
 */
public class Sx8Part extends DelegatingChannel {
    public Sx8Part(String modelCode) {
        super(modelCode);
        primary = PaDeviceBase.withPa(modelCode, false);
        secondary = PaDeviceBase.withPa(modelCode, true);
        useTable(new WxpProbe(modelCode), 1);
    }

    /**
     * Copies the selected side's tables again.
     */
    public void refreshSettings() {
        selectChannel(selector);
    }
}
