package app.probe;

/**
 * The UL-1HS over USB. The project holds no UL-1HS model, only its USB table (Ul1hsModeTable), so this is the
 * UL-1H of its family under the UL-1HS code (Ul1hsDevice) over the USB codec on that table, with the USB data
 * pipe and packet dialect.
 */
class Ul1hsV2Device extends Ul1hsDevice {
    Ul1hsV2Device(String name) {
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
        session.attachSocket(new Ul1hsModeTable());
        return session;
    }
}
