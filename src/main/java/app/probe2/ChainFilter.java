package app.probe2;

/**
 * One stage of a frame filter chain (a ProbeConnection's filters, a DeviceState's filter). This
 * stage passes the frame on unchanged; kept minimal here until the links fill the chain in.
 */
public class ChainFilter {
    public byte[] apply(byte[] frame) {
        return frame;
    }
}
