package app.probe;

/**
 * The UX-8L over Wi-Fi: the USB UX-8L model (ProbeConfig: its heads, configs and frame path) over the Wi-Fi codec.
 */
class Ux8lDevice extends ProbeConfig {
    Ux8lDevice(String name) {
        super(name);
    }

    @Override
    public MessageCodec createStatus() {
        return new CodecDefault();
    }
}
