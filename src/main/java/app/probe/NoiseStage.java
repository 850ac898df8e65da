package app.probe;

/**
 * The BASE item: the B-mode frame's width in lines and height in samples, with the two geometry
 * values of the probe's signal config (its [0] and [1], see BaseSettings.SignalConfig).
 */
public class NoiseStage extends ScanItem {
    private final int width;
    private final int height;
    private final float offset;
    private final float span;

    public NoiseStage(int width, int height, float offset, float span) {
        name = SettingKey.BASE.toString();
        this.width = width;
        this.height = height;
        this.offset = offset;
        this.span = span;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public float getOffset() {
        return offset;
    }

    public float getSpan() {
        return span;
    }
}
