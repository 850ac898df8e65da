/*
 * Holds a given gray-map array under the GRAY_MAP key and returns that same array reference.
 */
package app.probe;

public class GrayMapSetting extends ScanItem {
   private int[] grayMap;

   public GrayMapSetting(int[] data) {
      this.name = Setting.SettingKey.GRAY_MAP.toString();
      this.grayMap = data;
   }

   public int[] getGrayMap() {
      return this.grayMap;
   }
}
