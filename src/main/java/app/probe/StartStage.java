package app.probe;

/**
 * The IMAGE_ENHANCE item: the image-enhancement level, kept like the dynamic range.
 */
public class StartStage extends BoundedSetting {

    public StartStage(int minValue, int maxValue, boolean visible, boolean locked, int initialValue) {
        super(minValue, maxValue, visible, locked, initialValue);
        name = ImageFeature.IMAGE_ENHANCE.toString();
    }
}
