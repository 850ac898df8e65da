/*
 * Supplies a mode map holding one SH-2C profile table with five modes, plus a per-mode timeout.
 */
package app.probe;

import java.util.HashMap;
import java.util.Map;

class ModeTable extends UsbDevice {
   @Override
   public Map getModes() {
      // Built on the first call only. Later calls return the same map, and modeMap gets its entry
      // only on that first call.
      if (this.settings == null) {
         this.settings = new HashMap();
         ProfileTable mode = new ProfileTable();
         mode.addProfile(0, 512, 256, 0);
         mode.addProfile(1, 512, 256, 0);
         mode.addProfile(2, 512, 128, 32);
         mode.addProfile(3, 512, 128, 32);
         mode.addProfile(4, 512, 128, 32);
         this.settings.put("SH-2C", mode);
         this.modeMap.put(0, new ModeInfo((byte)0, "SH-2C"));
      }

      return this.settings;
   }

   @Override
   protected int computeTimeout(int mode, boolean color) {
      // Modes 0 and 1 give 100 with color or 80 without. Mode 4 gives 111 and every other mode
      // 161, whatever color is.
      if (mode != 0 && mode != 1) {
         return mode == 4 ? 111 : 161;
      } else {
         return color ? 100 : 80;
      }
   }
}
