package app.probe2;

/**
 * Head B of the DW-X1 (DwX1Device). Its scan table is not in the code, so it keeps ScanParams' defaults.
 */
public class DwX1ChannelB extends DeviceBase {
    public DwX1ChannelB(String modelCode) {
        super(modelCode);
    }
}
