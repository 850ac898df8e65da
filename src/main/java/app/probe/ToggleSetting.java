/*
 * Live switch whose setDefaultState, while visible, sets both the default and the current state to
 * the given value and enables the switch.
 */
package app.probe;

public class ToggleSetting extends LiveSwitch {
   public ToggleSetting(boolean enabled, boolean visible, boolean locked) {
      super(enabled, visible, locked);
   }

   @Override
   public void setDefaultState(boolean status) {
      if (this.visible) {
         this.defaultState = status;
         this.currentState = this.defaultState;
         this.enable();
      }

      if (this.visible && this.locked && this.listener != null) {
         this.listener.onSettingChanged(this);
      }

   }
}
