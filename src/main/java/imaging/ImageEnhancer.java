package imaging;

/**
 * Turns a B image (width lines of height samples each) into its enhanced form at a level above 0.
 */
public interface ImageEnhancer {
    byte[] convert(byte[] image, int width, int height, int level);
}
