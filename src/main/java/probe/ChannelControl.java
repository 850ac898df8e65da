package probe;

/**
 * A scan state that chooses the head (channel 0, or 1 for a "Line" preset) and the cardiac mode of a
 * probe; applyProbeMode sets both from the preset.
 */
public interface ChannelControl {
    void setChannel(int channel);

    void setCardiacMode(boolean cardiac);
}
