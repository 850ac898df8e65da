package app.probe;

/**
 * The DW-C1S over USB: the Wi-Fi DW-C1S model (WifiProbeDevice6: its heads, configs and frame path) over the USB codec,
 * with the USB data pipe and packet dialect, driving the table the USB model of its DW family (DwDevice2) drives.
 */
class DwC1sV2Device extends WifiProbeDevice6 {
    DwC1sV2Device(String name) {
        super(name);
        useDialect(FrameEncoder::new);
    }

    @Override
    public Channel createSession(MessageCodec codec) {
        return overUsb(super.createSession(codec));
    }

    @Override
    public MessageCodec createStatus() {
        ProbeSession2 session = new ProbeSession2();
        session.attachSocket(new SlPresetTable());
        return session;
    }
}
