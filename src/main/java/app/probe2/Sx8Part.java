package app.probe2;

/**
 * Head A of the SX-8CT and the UX-1C (ProbeSx8ct, UxProbe), in two sides: channel 0 with PA off and channel 1 with PA on, which
 * PaScanConfig.setPaEnabled selects. Its scan tables are not in the code, so both keep ScanParams'
 * defaults.
 */
public class Sx8Part extends DelegatingChannel {
    public Sx8Part(String modelCode) {
        super(modelCode);
        primary = PaDeviceBase.withPa(modelCode, false);
        secondary = PaDeviceBase.withPa(modelCode, true);
        selectChannel(0);
    }

    /**
     * Copies the selected side's tables again.
     */
    public void refreshSettings() {
        selectChannel(selector);
    }
}
