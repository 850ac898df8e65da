/*
 * Setting item named by the AP key that keeps an on flag and a level, exposing only the level.
 */
package app.probe;

public class ApConfig extends ScanItem {
    private boolean on;
    private int level;

    public ApConfig(boolean on, int level) {
        name = Setting.SettingKey.AP.toString();
        this.level = level;
        this.on = on;
    }

    public int getLevel() {
        return level;
    }
}
