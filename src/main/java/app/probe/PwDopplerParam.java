/*
 * Pulsed-wave PRF setting that picks a position in parallel tag, step and gain arrays, bounded by
 * minTag and maxTag. It keeps two positions, currentTag and lockedTag, both starting at the
 * constructor's value, and getCurrentTag returns lockedTag while the item is locked. Lookups
 * outside the bounds return 0, so with minTag 0 and maxTag 3, getTagAt(4) gives 0.
 */
package app.probe;

public class PwDopplerParam extends ScanItem {

  private int[] tags;
  private int[] steps;
  private int[] gains;

  private int minTag;
  private int maxTag;
  private int currentTag;
  private int lockedTag;

  public PwDopplerParam(
      int[] tags,
      int minTag,
      int maxTag,
      int[] steps,
      int[] gains,
      boolean isPickedUp,
      boolean isLocked,
      int currentTag
  ) {
    name = PwParam.PW_PRF.toString();
    this.tags = tags;
    this.steps = steps;
    this.gains = gains;
    this.minTag = minTag;
    this.maxTag = maxTag;
    this.visible = isPickedUp;
    this.locked = isLocked;
    this.currentTag = currentTag;
    this.lockedTag = currentTag;

    if (isPickedUp) {
      enabled = true;
    }
  }

  /**
   * Copies from another item of this class. The current position is taken only when both items are
   * visible, and the locked position only when both are locked; each is taken only if it lies
   * inside this item's bounds. enable() runs even when nothing was copied.
   */
  @Override
  public void copyFrom(Setting another) {
    if (another == null) {
      return;
    }
    if (another == this) {
      return;
    }
    PwDopplerParam tab = (PwDopplerParam) another;

    if (visible && tab.visible) {
      if (tab.currentTag >= minTag && tab.currentTag <= maxTag) {
        currentTag = tab.currentTag;
      }

    }
    if (locked && tab.locked) {
      if (tab.lockedTag >= minTag && tab.lockedTag <= maxTag) {
        lockedTag = tab.lockedTag;
      }
    }

    enable();
  }

  public int getTagAt(int index) {
    if (index >= minTag && index <= maxTag) {
      return tags[index];
    }
    return 0;
  }

  public int getCurrentTag() {
    if (locked) {
      return lockedTag;
    }
    return currentTag;
  }

  public float getGainAt(int index) {
    if (index >= minTag && index <= maxTag) {
      return gains[index];
    }
    return 0;
  }

  public int getMaxTag() {
    return maxTag;
  }

  public int getMinTag() {
    return minTag;
  }

  public void setCurrentTag(int currentTag) {
    if (visible) {
      this.currentTag = currentTag;
      enable();
    }
    if (visible && !locked && listener != null) {
      listener.onSettingChanged(this);
    }
  }

  public float getStepAt(int index) {
    if (index >= minTag && index <= maxTag) {
      return steps[index];
    }
    return 0;
  }
}
