package app.probe;

/**
 * The SL-7H over USB: the Wi-Fi SL-7H model (Sl7hDevice: its heads, configs and frame path) over the USB codec,
 * driving the SL-7C table, as the USB SL-7C (Sl7cProbe) does.
 */
class Sl7hV2Device extends Sl7hDevice {
    Sl7hV2Device(String name) {
        super(name);
    }

    @Override
    public MessageCodec createStatus() {
        ProbeSession2 session = new ProbeSession2();
        session.attachSocket(new SlPresetTable());
        return session;
    }
}
