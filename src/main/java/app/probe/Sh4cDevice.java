package app.probe;

/**
 * The SH-4C over Wi-Fi: the USB SH-4C model (UsbProbeDevice2: its heads, configs and frame path) over the Wi-Fi codec,
 * with the Wi-Fi data pipe and packet dialect.
 */
class Sh4cDevice extends UsbProbeDevice2 {
    Sh4cDevice(String name) {
        super(name);
        useDialect(SettingsPacketBuilder::new);
    }

    @Override
    public Channel createSession(MessageCodec codec) {
        return overWifi(super.createSession(codec));
    }

    @Override
    public MessageCodec createStatus() {
        return new CodecDefault();
    }
}
