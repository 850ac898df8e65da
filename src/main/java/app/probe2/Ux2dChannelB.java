package app.probe2;

/**
 * Head B of the UX-2D (Ux2dProbe). Its scan table is not in the code, so it keeps ScanParams' defaults.
 */
public class Ux2dChannelB extends DeviceBase {
    public Ux2dChannelB(String modelCode) {
        super(modelCode);
    }
}
