package app.probe;

/**
 * The SS-6H over Wi-Fi: the USB SS-6H model (UsbProbeDevice: its heads, configs and frame path) over the Wi-Fi codec.
 */
class Ss6hDevice extends UsbProbeDevice {
    Ss6hDevice(String name) {
        super(name);
    }

    @Override
    public MessageCodec createStatus() {
        return new CodecDefault();
    }
}
