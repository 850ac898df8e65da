package app.probe2;

/**
 * Head A of the SX-5C (SplitDevice). Its scan table is not in the code, so it keeps ScanParams' defaults.
 */
public class UsbPortA extends DeviceBase {
    public UsbPortA(String modelCode) {
        super(modelCode);
    }
}
