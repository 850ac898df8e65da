package app.probe2;

/**
 * Scan state that sends one 4-byte image packet at every tick: 5A A5, the zoom level in bits 0-1 of
 * byte 2, the gain in the low 7 bits of byte 3.
 */
public class CommandBase extends DeviceState {
    protected int zoom;

    @Override
    public byte[] readFrame(int tick) {
        return buildFrame(tick);
    }

    protected byte[] buildFrame(int tick) {
        return new byte[]{90, -91, (byte) (zoom & 3), (byte) (gain & 127)};
    }

    /**
     * Levels outside 0-3 are ignored.
     */
    @Override
    public void setZoom(int zoom) {
        if (zoom >= 0 && zoom <= 3) {
            this.zoom = zoom;
        }
    }

    /** The zoom level the frames are scanned at, the one this state sends. */
    @Override
    public int getRate() {
        return zoom;
    }
}
