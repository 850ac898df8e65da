package app.probe2;

/**
 * The state of a probe that takes a 4-byte state packet (buildPacket) at every tick and reports
 * itself in status frames (parseFrame). Harmonic, dynamic range, enhance and focus go out in a
 * 16-byte 5F F5 parameter packet (readPacket) once after each change: [5] enhance, [6] dynamic
 * range, [10] harmonic, [11] focus, [15] the checksum that makes the 16 bytes sum to 0 modulo 256.
 */
public abstract class BaseSettings extends DeviceState {
    protected boolean harmonicOn;
    protected int dynamicRange;
    protected int enhance;
    protected int focus;
    protected boolean parametersDirty;

    public abstract boolean isEnabled();

    @Override
    public abstract byte[] buildPacket(int tick);

    public abstract void startTimer(boolean enable);

    public abstract int getPitch();

    public abstract boolean isHarmonic();

    public abstract void resetFlags();

    public abstract void resetFlagsAlt();

    public abstract boolean getEnabled();

    public abstract void parseFrame(byte[] frame);

    public abstract void toggleEnabled();

    @Override
    public byte[] readFrame(int tick) {
        return concatBytes(buildPacket(tick), readPacket(tick));
    }

    @Override
    public void handleHeader(byte[] header) {
        parseFrame(header);
    }

    protected byte[] readPacket(int tick) {
        if (!parametersDirty) {
            return null;
        }
        parametersDirty = false;
        byte[] packet = new byte[16];
        packet[0] = (byte) 0x5F;
        packet[1] = (byte) 0xF5;
        packet[5] = (byte) enhance;
        packet[6] = (byte) dynamicRange;
        packet[10] = (byte) (harmonicOn ? 1 : 0);
        packet[11] = (byte) focus;
        int sum = 0;
        for (int i = 0; i < 16; i++) {
            sum += packet[i];
        }
        packet[15] = (byte) (0 - sum);
        return packet;
    }

    /**
     * When the probe starts running, the parameters go out again.
     */
    protected void applyEnabled(boolean enabled) {
        if (enabled) {
            parametersDirty = true;
        }
    }

    public void setHarmonic(boolean on) {
        harmonicOn = on;
        parametersDirty = true;
    }

    public void setDynamicRange(int range) {
        dynamicRange = range;
        parametersDirty = true;
    }

    public void setEnhance(int level) {
        enhance = level;
        parametersDirty = true;
    }

    @Override
    public void setFocus(int focus) {
        this.focus = focus;
        parametersDirty = true;
    }
}
