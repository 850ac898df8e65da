package app.probe;

import java.util.HashMap;
import java.util.Map;

/**
 * USB device with a single profile table, "UL-1HS", holding five mode entries.
 *
 * @see UsbDevice
 */
class Ul1hsModeTable extends UsbDevice {

  @Override
  public Map getModes() {
    // The table is built once, on the first call. modeMap gets its entry only then, and later
    // calls return the cached map.
    if (settings == null) {
      settings = new HashMap<>();
      ProfileTable modeProfileManager = new ProfileTable();
      modeProfileManager.addProfile(0, 512, 256, 0);
      modeProfileManager.addProfile(1, 512, 256, 0);
      modeProfileManager.addProfile(2, 512, 128, 32);
      modeProfileManager.addProfile(3, 512, 128, 32);
      modeProfileManager.addProfile(4, 512, 128, 32);
      settings.put("UL-1HS", modeProfileManager);
      modeMap.put(0, new ModeInfo((byte) 0, "UL-1HS"));
    }
    return settings;
  }

  /**
   * Computes the timeout for the given mode index:
   * <ul>
   *   <li>0-1: 83 if marginal, else 66</li>
   *   <li>2-3: 125</li>
   *   <li>others: 111 below version 4, else 50</li>
   * </ul>
   */
  @Override
  protected int computeTimeout(int tgc, boolean marginal) {
    // Mode indices 0 to 4 match the profiles registered in getModes.
    if (tgc == 0 || tgc == 1) {
      return marginal ? 83 : 66;
    } else if (tgc == 2 || tgc == 3) {
      return 125;
    } else {
      if (getVersion() < 4) {
        return 111;
      }
      return 50;
    }
  }

}
