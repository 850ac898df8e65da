package app.probe;

/**
 * The SH-1C over Wi-Fi: the USB SH-1C model (WhpDevice: its heads, configs and frame path) over the Wi-Fi codec.
 */
class Sh1cDevice extends WhpDevice {
    Sh1cDevice(String name) {
        super(name);
    }

    @Override
    public MessageCodec createStatus() {
        return new CodecDefault();
    }
}
