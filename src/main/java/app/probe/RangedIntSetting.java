/*
 * Holds a bounded integer with two stored values: getCurrentValue returns the secondary value
 * while locked and the primary otherwise. copyFrom takes the primary only when both settings are
 * visible and the secondary only when both are locked.
 */
package app.probe;

public class RangedIntSetting extends ScanItem {
	private int minValue;
	private int maxValue;
	private int primaryValue;
	private int secondaryValue;

	public RangedIntSetting(int min, int max, boolean visible, boolean locked, int current) {
		// The constructor sets the COLOR_POWER_WF name regardless of its arguments.
		this.name = Setting.ColorParam.COLOR_POWER_WF.toString();
		this.minValue = min;
		this.maxValue = max;
		this.visible = visible;
		this.locked = locked;
		this.primaryValue = current;
		this.secondaryValue = current;
		if (visible) {
			this.enabled = true;
		}
	}

	@Override
	public void copyFrom(Setting setting) {
		if (setting != null && setting != this) {
			RangedIntSetting other = (RangedIntSetting) setting;
			// Values outside [minValue, maxValue] are ignored
			if (this.visible && other.visible) {
				if (other.primaryValue >= this.minValue && other.primaryValue <= this.maxValue) {
					this.primaryValue = other.primaryValue;
				}
			}
			if (this.locked && other.locked) {
				if (other.secondaryValue >= this.minValue && other.secondaryValue <= this.maxValue) {
					this.secondaryValue = other.secondaryValue;
				}
			}
			this.enable();
		}
	}

	public int getMaxValue() {
		return this.maxValue;
	}

	public int getMinValue() {
		return this.minValue;
	}

	/**
	 * Ignored unless visible and not range-checked; the listener is told only when visible and
	 * unlocked.
	 */
	public void setPrimaryValue(int current) {
		if (this.visible) {
			this.primaryValue = current;
			this.enable();
		}
		if (this.visible && !this.locked && this.listener != null) {
			this.listener.onSettingChanged(this);
		}
	}

	public int getCurrentValue() {
		if (this.locked) {
			return this.secondaryValue;
		}
		return this.primaryValue;
	}
}
