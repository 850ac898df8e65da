package app.probe;

/**
 * Conversions for the probe configs.
 */
public class GainUtil {

    /**
     * The angle, in radians, that a linear array of the given width in mm spans on the 100 m
     * radius (startX = 100000) the linear configs take as their arc: 38.4 mm gives 3.84E-4.
     */
    public static float convert(float width) {
        return width / 100000.0f;
    }
}
