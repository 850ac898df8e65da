/*
 * Holds one channel setting with two parallel value sets: a live set (rawValue, target, value)
 * that the setters change while visible, and a locked set (rawIndex, altRaw, altIndex) that the
 * getters return instead whenever locked is true. Lookups into levels and gains go by index and
 * are guarded by minIndex..maxIndex. getTotal adds the gain at the effective raw index, divided by
 * scale, to the effective target, and getScaledTotal multiplies that sum by scale. Other code
 * learns of changes through notifyObservers and the optional listener.
 */
package app.probe;

public class ChannelSetting extends ScanItem {
   public int altIndex;
   public int altRaw;
   public int[] levels;
   public int maxCode;
   public int maxIndex;
   public int minCode;
   public int minIndex;
   public int rawIndex;
   public int rawValue;
   public float scale;
   public int target;
   public int value;
   public float[] gains;
   public int xLimit;
   public int yLimit;

   public ChannelSetting(int[] levels, float[] gains, int minIndex, int maxIndex, int minCode, int maxCode, int xLimit, int yLimit, boolean visible, boolean locked, float scale, int rawIndex, int altRaw, int altIndex) {
      this.name = PwParam.PW_VOLUME.toString();
      this.levels = levels;
      this.gains = gains;
      this.minIndex = minIndex;
      this.maxIndex = maxIndex;
      this.minCode = minCode;
      this.maxCode = maxCode;
      this.xLimit = xLimit;
      this.yLimit = yLimit;
      this.visible = visible;
      this.locked = locked;
      this.scale = scale;
      this.rawIndex = rawIndex;
      // Each live field starts equal to its locked counterpart: rawValue from rawIndex, target
      // from altRaw and value from altIndex. Until a setter runs, the getters return the same
      // numbers whether or not locked is set.
      this.rawValue = rawIndex;
      this.altRaw = altRaw;
      this.target = altRaw;
      this.altIndex = altIndex;
      this.value = altIndex;
      if (visible) {
         this.enabled = true;
      }

   }

   /**
    * Stores the target only while visible. Observers and the listener hear about it only when the
    * setting is also unlocked, so a locked setting records the value silently and getTarget keeps
    * returning altRaw.
    */
   public void setTarget(int index) {
      if (this.visible) {
         this.target = index;
         this.enable();
      }

      if (this.visible && !this.locked) {
         this.notifyObservers();
         if (this.listener != null) {
            this.listener.onSettingChanged(this);
         }
      }

   }

   /**
    * Unlike setTarget, this tells only the listener and does not notify observers.
    */
   public void setRawValue(int val) {
      if (this.visible) {
         this.rawValue = val;
         this.enable();
      }

      if (this.visible && !this.locked && this.listener != null) {
         this.listener.onSettingChanged(this);
      }

   }

   public int getTarget() {
      return this.locked ? this.altRaw : this.target;
   }

   public float getScaledTarget() {
      return this.scale * (float)this.getTarget();
   }

   /**
    * An index outside minIndex..maxIndex returns 0 without reading gains; inside that range the
    * array must be long enough.
    */
   public float getGain(int index) {
      return index >= this.minIndex && index <= this.maxIndex ? this.gains[index] : 0.0F;
   }

   /**
    * Divides by scale, so a scale of 0 gives infinity or NaN under float rules.
    */
   public float getNormalizedGain(int index) {
      return this.getGain(index) / this.scale;
   }

   public int getRawIndex() {
      return this.locked ? this.rawIndex : this.rawValue;
   }

   public int getLevel(int idx) {
      return idx >= this.minIndex && idx <= this.maxIndex ? this.levels[idx] : 0;
   }

   @Override
   public void copyFrom(Setting other) {
      // other must be a ChannelSetting or the cast throws ClassCastException; null or this object
      // itself is ignored. Live values copy only when both settings are visible, locked values
      // only when both are locked. Each index or code is taken only if it lies in this setting's
      // own range, while value and altIndex copy unchecked.
      if (other != null && other != this) {
         ChannelSetting cs = (ChannelSetting)other;
         if (this.visible && cs.visible) {
            if (cs.rawValue >= this.minIndex && cs.rawValue <= this.maxIndex) {
               this.rawValue = cs.rawValue;
            }

            if (cs.target >= this.minCode && cs.target <= this.maxCode) {
               this.target = cs.target;
            }

            this.value = cs.value;
         }

         if (this.locked && cs.locked) {
            if (cs.rawIndex >= this.minIndex && cs.rawIndex <= this.maxIndex) {
               this.rawIndex = cs.rawIndex;
            }

            if (cs.altRaw >= this.minCode && cs.altRaw <= this.maxCode) {
               this.altRaw = cs.altRaw;
            }

            this.altIndex = cs.altIndex;
         }

         // Runs for any usable other, even when neither block copied a field.
         this.enable();
         this.notifyObservers();
      }

   }

   /**
    * Example: unlocked, scale 2, rawValue 3 with gains[3] = 10 and target 5 gives 10 / 2 + 5 = 10,
    * and getScaledTotal then returns 20.
    */
   public float getTotal() {
      return this.getNormalizedGain(this.getRawIndex()) + (float)this.getTarget();
   }

   public float getScaledTotal() {
      return this.scale * this.getTotal();
   }

   public int getAltValue() {
      return this.locked ? this.altIndex : this.value;
   }

   public int getYLimit() {
      return this.yLimit;
   }

   public int getMaxCode() {
      return this.maxCode;
   }

   public int getMaxIndex() {
      return this.maxIndex;
   }

   public int getMinIndex() {
      return this.minIndex;
   }

   public void setValue(int idx) {
      if (this.visible) {
         this.value = idx;
         this.enable();
      }

      if (this.visible && !this.locked && this.listener != null) {
         this.listener.onSettingChanged(this);
      }

   }

   public void setScale(float multiplier) {
      // An unchanged scale raises no notifications. This path ignores visible and locked.
      if (this.scale != multiplier) {
         this.scale = multiplier;
         this.notifyObservers();
         if (this.listener != null) {
            this.listener.onSettingChanged(this);
         }
      }

   }
}
