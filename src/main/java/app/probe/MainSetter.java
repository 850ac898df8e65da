package app.probe;

/**
 * Observer of the MODE item: holds one graph per scan mode (Setting.ScanMode keys) and resolves to
 * the graph of the selected mode, or null for a mode without one.
 */
public class MainSetter extends ParamSetter {

    @Override
    public NodeGraph resolve() {
        ScanItem item = findSetting(Setting.SettingKey.MODE.toString());
        if (!(item instanceof ModeSelectStage)) {
            return null;
        }
        return findGraph(((ModeSelectStage) item).getMode());
    }
}
