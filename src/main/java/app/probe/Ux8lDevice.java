package app.probe;

/**
 * The UX-8L over Wi-Fi: the USB UX-8L model (ProbeConfig: its heads, configs and frame path) over the Wi-Fi codec,
 * with the Wi-Fi data pipe and packet dialect.
 */
class Ux8lDevice extends ProbeConfig {
    Ux8lDevice(String name) {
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
