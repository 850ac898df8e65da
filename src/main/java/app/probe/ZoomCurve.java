/*
 * Keeps parallel per-index arrays of levels, steps and weights along with a default and a current
 * index. The getters return zero for any index outside 0..size-1. The setters reject out-of-range
 * values and change state only when the item's visible or locked flag allows it, then notify
 * observers and, in some cases, the listener.
 */
package app.probe;

// A discrete depth/step selector over a precomputed (level, step,
// weight) tuple array, optionally editable by the host.
public class ZoomCurve extends ScanItem implements Selectable {

	public float[] weights;
	public float[] levels;
	public int size;
	public int[] steps;
	public int currentIndex;
	public int defaultIndex;

	public ZoomCurve(int size, float[] levels, int[] steps, float[] weights, boolean enable, boolean locked, int defaultId) {
		name = Setting.SettingKey.ZOOM.toString();
		this.size = size;
		this.levels = levels;
		this.steps = steps;
		this.weights = weights;
		visible = enable;
		this.locked = locked;
		defaultIndex = defaultId;
		currentIndex = defaultId;
		// enabled is only ever set to true here; a hidden item leaves it unchanged.
		if (visible)
			enabled = visible;
	}

	public int effectiveIndex() {
		// A locked item reports the index set through setIndex, and any other item reports its
		// default.
		return locked ? currentIndex : defaultIndex;
	}

	@Override
	public void setIndex(int id0) {
		// The call is a no-op for unlocked items, an unchanged index or an out-of-range index.
		// With size 5, id 5 is rejected because maxIndex is 4.
		if (!locked || currentIndex == id0 || id0 < minIndex() || id0 > maxIndex())
			return;
		currentIndex = id0;
		notifyObservers();
		if (listener != null)
			listener.onSettingChanged(this);
	}

	public int maxIndex() {
		return size - 1;
	}

	public int minIndex() {
		return 0;
	}

	@Override
	public void copyFrom(Setting newZ) {
		if (newZ == null || newZ == this)
			return;
		// The cast throws ClassCastException if another kind of setting is passed.
		ZoomCurve zs = (ZoomCurve) newZ;
		if (visible && zs.visible
				&& zs.defaultIndex >= minIndex() && zs.defaultIndex <= maxIndex())
			defaultIndex = zs.defaultIndex;
		if (locked && zs.locked
				&& zs.currentIndex >= minIndex() && zs.currentIndex <= maxIndex())
			currentIndex = zs.currentIndex;
		// The item is enabled and observers are notified even when neither index was copied.
		enable();
		notifyObservers();
	}

	public float depthAt(int i) {
		// For a level of 1e7 this gives 0.077. An out-of-range index makes levelAt return 0, so
		// the float division yields Infinity and does not throw.
		return 770000.0f / levelAt(i);
	}

	public float levelAt(int i) {
		if (i >= 0 && i < size)
			return levels[i];
		else
			return 0.0f;
	}

	public float weightAt(int i) {
		if (i >= 0 && i < size)
			return weights[i];
		else
			return 0.0f;
	}

	public int stepAt(int i) {
		if (i >= 0 && i < size)
			return steps[i];
		else
			return 0;
	}

	public int getDefaultIndex() {
		return defaultIndex;
	}

	public void setDefaultIndex(int id0) {
		// The valid range is 0 to size-1, and a rejected id changes nothing and notifies no one.
		if (id0 < 0 || id0 >= size)
			return;
		if (visible) {
			defaultIndex = id0;
			enable();
		}
		// The listener is told only for non-locked items, since setIndex covers the locked
		// ones.
		if (visible && !locked && listener != null)
			listener.onSettingChanged(this);
	}

	/**
	 * Only locked items expose the Selectable interface, which matches setIndex accepting changes
	 * only when locked.
	 */
	public Selectable asSelectable() {
		if (locked)
			return this;
		else
			return null;
	}
}
