package app.probe;

/**
 * A setting that selects one of several entries, such as the TRANSDUCER item.
 */
public interface IndexedSelection {
    int selectedIndex();
}
