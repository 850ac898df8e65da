package app.probe;

import java.util.ArrayList;
import java.util.List;

/**
 * The IMAGEUNITCHECKER item of a multi-unit probe: the image units (transducer tags) it has and
 * the ones selected for imaging, all of them at first.
 */
public class ImageUnitChecker extends ScanItem {
    public List targets;
    private final List<Integer> units;
    private final List<Integer> selected;

    public ImageUnitChecker(boolean visible, boolean locked, List targets, List<Integer> units) {
        name = SettingKey.IMAGEUNITCHECKER.toString();
        this.visible = visible;
        this.locked = locked;
        this.targets = targets;
        this.units = units;
        this.selected = new ArrayList<Integer>(units);
        if (visible) {
            enabled = true;
        }
    }

    public List<Integer> getUnits() {
        return units;
    }

    public List<Integer> getSelectedUnits() {
        return selected;
    }

    public boolean isUnitEnabled(int unit) {
        return selected.contains(unit);
    }

    /**
     * The facet through which the units the probe images reach a locked item (null otherwise).
     */
    public ImageDataListener getDataListener() {
        if (!locked) {
            return null;
        }
        return stack -> {
            selected.clear();
            selected.addAll(stack);
            if (listener != null) {
                listener.onSettingChanged(this);
            }
        };
    }
}
