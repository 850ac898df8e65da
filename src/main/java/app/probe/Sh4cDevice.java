package app.probe;

/**
 * The SH-4C over Wi-Fi: the USB SH-4C model (UsbProbeDevice2: its heads, configs and frame path) over the Wi-Fi codec.
 */
class Sh4cDevice extends UsbProbeDevice2 {
    Sh4cDevice(String name) {
        super(name);
    }

    @Override
    public MessageCodec createStatus() {
        return new CodecDefault();
    }
}
