package app.probe;

import imaging.ImageEnhancer;

/**
 * The image enhancer the configs attach (FrameProcessor.scanConverter): a moving average over level samples
 * each side along a line and mode lines each side across lines.
 */
public class AveragingFilter implements ImageEnhancer {
    final int mode;

    public AveragingFilter(int mode) {
        this.mode = mode;
    }

    @Override
    public byte[] convert(byte[] image, int width, int height, int level) {
        if (image == null || width <= 0 || height <= 0 || image.length < width * height) {
            return image;
        }
        byte[] out = new byte[image.length];
        for (int line = 0; line < width; line++) {
            for (int sample = 0; sample < height; sample++) {
                int sum = 0;
                int count = 0;
                for (int l = Math.max(0, line - mode); l <= Math.min(width - 1, line + mode); l++) {
                    for (int s = Math.max(0, sample - level); s <= Math.min(height - 1, sample + level); s++) {
                        sum += image[l * height + s] & 0xff;
                        count++;
                    }
                }
                out[line * height + sample] = (byte) (sum / count);
            }
        }
        return out;
    }
}
