/*
 * Holds the PW dynamic range as a bounded integer with a committed current value and a pending
 * value. copyFrom takes the other instance's values only when both sides agree on visibility or
 * locking and the value lies within this range. getValue8 returns the current value while locked,
 * else the pending one.
 */
package app.probe;

public class DynamicRangeSetting extends ScanItem {
    private  int rangeMin;
    private  int rangeMax;
    private  int currentValue;
    private int pendingValue;

    public DynamicRangeSetting(int rangeMin, int rangeMax, boolean visible, boolean disabled, int currentValue) {
        this.name = Setting.PwParam.PW_DYNAMIC_RANGE.toString();
        this.rangeMin = rangeMin;
        this.rangeMax = rangeMax;
        this.visible = visible;
        this.locked = disabled;
        this.currentValue = currentValue;
        this.pendingValue = currentValue;
        if (visible) {
            this.enabled = true;
        }
    }

    /**
     * Out-of-range values are dropped, e.g. 90 against a 30..80 range. Any other Setting subtype
     * makes the cast throw ClassCastException.
     */
    @Override
    public void copyFrom(Setting other) {
        if (other == null || other == this) return;
        DynamicRangeSetting that = (DynamicRangeSetting) other;
        if (this.visible && that.visible) {
            int pending = that.pendingValue;
            if (pending >= this.rangeMin && pending <= this.rangeMax) {
                this.pendingValue = pending;
            }
        }

        if (this.locked && that.locked) {
            int current = that.currentValue;
            if (current >= this.rangeMin && current <= this.rangeMax) {
                this.currentValue = current;
            }
        }
        this.enable();
    }

    public int getValue8(){
        if(locked){
            return currentValue;
        }else{
            return pendingValue;
        }
    }
}
