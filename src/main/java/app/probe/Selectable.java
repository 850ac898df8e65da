package app.probe;

/**
 * The facet through which the probe's reported index reaches an item (ZoomCurve.asSelectable).
 */
public interface Selectable {
    void setIndex(int index);
}
