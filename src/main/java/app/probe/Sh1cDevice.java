package app.probe;

/**
 * The SH-1C over Wi-Fi: the USB SH-1C model (WhpDevice: its heads, configs and frame path) over the Wi-Fi codec,
 * with the Wi-Fi data pipe and packet dialect.
 */
class Sh1cDevice extends WhpDevice {
    Sh1cDevice(String name) {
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
