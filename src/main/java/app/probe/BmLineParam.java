/*
 * Holds one BM line index as a setting; setLine notifies the listener only while the item is
 * visible and unlocked.
 */
package app.probe;

public class BmLineParam extends ScanItem {
  private int line;

  public BmLineParam (int line) {
    name = SettingKey.BM_LINE.toString();
    this.line = line;
  }
  public int getLine () {
    return line;
  }

  public void setLine (int line) {
    this.line = line;
    if (visible && !locked && listener != null) {
      listener.onSettingChanged(this);
    }
  }
}
