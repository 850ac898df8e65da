package app.probe;

/**
 * The COLOR_POWER_QUADRANGLE item: the colour box, in lines (left, right) and sample rows (top,
 * bottom), with its limits (image rows and lines, box sizes) and a scale per zoom depth.
 */
public class WindowStage extends ScanItem {
    private final float[] scales;
    private final int minIndex, maxIndex;
    private final int minTop, maxBottom, minLeft, maxRight;
    private final int minWidth, maxWidth, minHeight, maxHeight;
    private int index;
    private int left, right, top, bottom;

    public WindowStage(float[] scales, int minIndex, int maxIndex, int minTop, int maxBottom, int minLeft, int maxRight,
            int minWidth, int maxWidth, int minHeight, int maxHeight, boolean visible, boolean locked, int index,
            int left, int right, int top, int bottom) {
        name = ColorParam.COLOR_POWER_QUADRANGLE.toString();
        this.scales = scales;
        this.minIndex = minIndex;
        this.maxIndex = maxIndex;
        this.minTop = minTop;
        this.maxBottom = maxBottom;
        this.minLeft = minLeft;
        this.maxRight = maxRight;
        this.minWidth = minWidth;
        this.maxWidth = maxWidth;
        this.minHeight = minHeight;
        this.maxHeight = maxHeight;
        this.visible = visible;
        this.locked = locked;
        this.index = index;
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
        if (visible) {
            enabled = true;
        }
    }

    public int getLeft() {
        return left;
    }

    public int getRight() {
        return right;
    }

    public int getTop() {
        return top;
    }

    public int getBottom() {
        return bottom;
    }

    public int getIndex() {
        return index;
    }

    /**
     * The scale for a zoom depth index, 1 outside the table.
     */
    public float scaleFor(int depth) {
        return (depth < minIndex || depth > maxIndex || depth >= scales.length) ? 1.0f : scales[depth];
    }

    @Override
    public void copyFrom(Setting source) {
        if (source == null || source == this) {
            return;
        }
        WindowStage other = (WindowStage) source;
        if (visible && other.visible) {
            index = other.index;
            left = other.left;
            right = other.right;
            top = other.top;
            bottom = other.bottom;
        }
        enable();
    }
}
