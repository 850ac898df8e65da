/*
 * Session state that reads settings under a unit index. That index is the single unit reported by
 * the IMAGEUNITCHECKER item when there is exactly one, and defaultTag otherwise.
 */
package app.probe;

public class SessionContext extends ScanState {
   public SessionContext(MessageCodec codec) {
      super(codec);
   }

   @Override
   public Setting getSetting(String key) {
      return this.getIndexedSetting(key, this.resolveUnitIndex());
   }

   @Override
   public void setSettingsManager(ItemRegistry registry) {
      super.setSettingsManager(registry);
   }

   @Override
   public void setDataPipe(ConfigHolder holder) {
      this.dataPipe = holder;
      // holder must be non-null; it then reports back to this session.
      this.dataPipe.listener = this;
   }

   public int resolveUnitIndex() {
      // Needs a settings manager holding an ImageUnitChecker under that key, otherwise this
      // throws.
      ImageUnitChecker checker = (ImageUnitChecker)this.settingsManager.getItem(Setting.SettingKey.IMAGEUNITCHECKER.toString());
      if (checker.getUnits().size() == 1) {
         return (Integer)checker.getUnits().get(0);
      } else {
         return this.defaultTag;
      }
   }
}
