package app.probe;

import java.util.HashMap;
import java.util.Map;

/**
 * USB driver of the UX-2CS (Ux2csV2Device): ModeTable's poll timing (computeTimeout) and frame sizes, which
 * its model's ModeTable2 shares: 256 lines of 512 samples in B and BM, 128 + 32 in BC, BP and BD.
 */
class DefaultSocket extends ModeTable {
   @Override
   public Map getModes() {
      if (this.settings == null) {
         this.settings = new HashMap();
         ProfileTable mode = new ProfileTable();
         mode.addProfile(0, 512, 256, 0);
         mode.addProfile(1, 512, 256, 0);
         mode.addProfile(2, 512, 128, 32);
         mode.addProfile(3, 512, 128, 32);
         mode.addProfile(4, 512, 128, 32);
         this.settings.put("UX-2CS", mode);
         this.modeMap.put(0, new ModeInfo((byte) 0, "UX-2CS"));
      }
      return this.settings;
   }
}
