package app.probe;

/**
 * The UX-8H over USB: the Wi-Fi UX-8H model (WifiModuleDevice: its heads, configs and frame path) over the USB
 * codec of the USB UX-8HS of its family (ProbeUsbProfile: a ScanController on a UsbScanDevice), with the USB
 * data pipe and packet dialect.
 */
class Ux8hV2Device extends WifiModuleDevice {
    Ux8hV2Device(String name) {
        super(name);
        useDialect(FrameEncoder::new);
    }

    @Override
    public Channel createSession(MessageCodec codec) {
        return overUsb(super.createSession(codec));
    }

    @Override
    public MessageCodec createStatus() {
        ScanController scanController = new ScanController();
        scanController.attachScanner(new UsbScanDevice());
        return scanController;
    }
}
