package app.probe2;

/**
 * The PA (cardiac) switch of a dual-head device's state. Where the device's primary head is itself
 * split, its second side is the PA one and is selected with PA on; the new head's processing chain
 * is then taken over. The PA flag goes out in the primary command frame as PaScanSettings sends it.
 */
public class PaScanConfig extends StatusFrameProvider {
    protected boolean paEnabled;

    public void setPaEnabled(boolean enabled) {
        paEnabled = enabled;
        DelegatingChannel device = (DelegatingChannel) settings;
        if (device.primary instanceof DelegatingChannel) {
            ((DelegatingChannel) device.primary).selectChannel(enabled ? 1 : 0);
            applyMode(currentMode);
        }
        primaryCommands.setDirty(true);
    }

    /**
     * Short frames carry PA as bit 0x40 of byte 2, with the checksum at byte 15 made again; long frames
     * as byte 21, with byte 20 set and the checksum at byte 5 made again.
     */
    @Override
    protected byte[] buildPaFrame(int count) {
        byte[] frame = super.buildPaFrame(count);
        if (frame == null) {
            return null;
        }
        if (usesLongFrames()) {
            frame[20] = 1;
            frame[21] = (byte) (paEnabled ? 1 : 0);
            frame[5] = 0;
            int sum = 0;
            for (int i = 0; i < 24; i++) {
                sum += frame[i];
            }
            frame[5] = (byte) (0 - sum);
        } else {
            frame[2] = (byte) (paEnabled ? frame[2] | 0x40 : frame[2] & ~0x40);
            int sum = 0;
            for (int i = 0; i < 15; i++) {
                sum += frame[i];
            }
            frame[15] = (byte) (0 - sum);
        }
        return frame;
    }
}
