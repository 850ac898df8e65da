package app.probe;

/**
 * The SS-6H over Wi-Fi: the USB SS-6H model (UsbProbeDevice: its heads, configs and frame path) over the Wi-Fi codec,
 * with the Wi-Fi data pipe and packet dialect.
 */
class Ss6hDevice extends UsbProbeDevice {
    Ss6hDevice(String name) {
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
