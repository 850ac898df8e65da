package app.probe2;

/**
 * Head A of the UX-2D (Ux2dProbe). Its scan table is not in the code, so it keeps ScanParams' defaults.
 */
public class Ux2dChannelA extends DeviceBase {
    public Ux2dChannelA(String modelCode) {
        super(modelCode);
    }
}
