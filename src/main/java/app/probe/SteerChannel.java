/*
 * Holds a per-index integer setting under the VGAIN feature name in two array references, primary
 * and secondary, which start as one array. setValue writes the primary array; getData returns the
 * secondary array when locked and the primary one otherwise. copyFrom copies each array only when
 * both items share the matching visible or locked flag.
 */
package app.probe;

public class SteerChannel extends ScanItem {

    private int width;
    private int height;

    private int offset;
    private int depth;

    private int[] primaryData;
    private int[] secondaryData;


    public SteerChannel(int width, int height, int offset, int depth, boolean visible, boolean locked, int[] data) {
        this.name = ImageFeature.VGAIN.toString();

        this.visible = visible;
        this.locked = locked;
        this.width = width;
        this.height = height;
        this.offset = offset;
        this.depth = depth;

        // Both fields point at the caller's array, so setValue writes show through getData whether
        // the item is locked or not, until copyFrom replaces one of them.
        primaryData = data;
        secondaryData = data;

        if (visible)
            this.enabled = true;
    }

    @Override
    public void copyFrom(Setting source) {

        if (source == null || source == this)
            return;

        // A source of any other Setting type makes this cast throw ClassCastException.
        SteerChannel sc = (SteerChannel) source;

        if (this.visible && sc.visible) {
            // Takes a copy of the source's array, so the two items keep separate arrays.
            this.primaryData = copyOf(sc.primaryData);
        }

        if (this.locked && sc.locked) {
            // If the source's two fields were one array and the primary was just copied, the
            // secondary reuses that new copy, so this item keeps one shared array as well.
            this.secondaryData = (sc.secondaryData == sc.primaryData && this.visible && sc.visible)
                    ? this.primaryData : copyOf(sc.secondaryData);
        }
        this.enable();
    }

    public void setValue(int value, int index) {

        if (this.visible) {
            primaryData[index] = value;
        }

        if (this.visible && !this.locked)
            if (this.listener != null)
                this.listener.onSettingChanged(this);

        this.enable();
    }

    private static int[] copyOf(int[] data) {
        return data == null ? null : data.clone();
    }

    public int[] getData() {
        if (this.locked)
            return secondaryData;
        else
            return primaryData;
    }

}
