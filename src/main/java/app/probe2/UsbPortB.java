package app.probe2;

/**
 * Head B of the SX-5C (SplitDevice). Its scan table is not in the code, so it keeps ScanParams' defaults.
 */
public class UsbPortB extends DeviceBase {
    public UsbPortB(String modelCode) {
        super(modelCode);
    }
}
