package app.probe;

/**
 * The US-2A over Wi-Fi: the USB US-2A model (UsbProbe2: its heads, configs and frame path) over the Wi-Fi codec,
 * with the Wi-Fi data pipe and packet dialect.
 */
class Us2aDevice extends UsbProbe2 {
    Us2aDevice(String name) {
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
