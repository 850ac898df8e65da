package app.probe;

/**
 * The facet through which the probe's reported level reaches an item (RangeControl.asControl).
 */
public interface RawData {
    void setLevel(int level);
}
