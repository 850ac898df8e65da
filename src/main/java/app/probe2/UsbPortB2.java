package app.probe2;

/**
 * Head B of BridgeDevice. Its scan table is not in the code, so it keeps ScanParams' defaults.
 */
public class UsbPortB2 extends DeviceBase {
    public UsbPortB2(String modelCode) {
        super(modelCode);
    }
}
