/*
 * Labeled setting keyed by PROBE_SN. create sets visibility and lock, sets status to 0 and the
 * label to an empty string rather than null, and leaves level2 at its default.
 */
package app.probe;

public class LabeledSetting extends ScanItem {
   public byte level2;
   public String label;
   public byte status;

   public static LabeledSetting create(boolean visible, boolean locked) {
      LabeledSetting setting = new LabeledSetting();
      setting.name = ProbeKey.PROBE_SN.toString();
      setting.visible = visible;
      setting.locked = locked;
      setting.status = 0;
      setting.label = "";
      return setting;
   }

   public String getLabel() {
      return this.label;
   }
}
