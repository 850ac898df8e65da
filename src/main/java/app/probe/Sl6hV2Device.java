package app.probe;

/**
 * The SL-6H over USB: the Wi-Fi SL-6H model (Sl6hDevice: its heads, configs and frame path) over the USB codec,
 * with the USB data pipe and packet dialect, driving the SL-6C table, as the USB model of its WLP family (WlpProbe2) does.
 */
class Sl6hV2Device extends Sl6hDevice {
    Sl6hV2Device(String name) {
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
        session.attachSocket(new Sl6cDevice());
        return session;
    }
}
