package app.probe;

/**
 * The SL-7H over USB: the Wi-Fi SL-7H model (Sl7hDevice: its heads, configs and frame path) over the USB codec,
 * with the USB data pipe and packet dialect, driving the SL-7C table, as the USB SL-7C (Sl7cProbe) does.
 */
class Sl7hV2Device extends Sl7hDevice {
    Sl7hV2Device(String name) {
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
