package app.probe;

/**
 * Conversions for the probe configs.
 */
public class GainUtil {

    /**
     * The depth one sample spans, in mm, at a sampling clock given in MHz: sound at 1540 m/s
     * travels there and back, so 770000 mm/s over the clock (38.4 MHz gives about 0.02 mm).
     */
    public static float convert(float clockMhz) {
        return 770000.0f / (clockMhz * 1.0E6f);
    }
}
