package app.probe;

/**
 * Observer of the BUILD_IN_PA item that holds the default and the built-in-PA graph of one
 * transducer (ProbeConfig2.ScanMode keys) and resolves to the one the item selects.
 */
public class ChainLinker extends ParamSetter {

    @Override
    public NodeGraph resolve() {
        ScanItem item = findSetting(Setting.SettingKey.BUILD_IN_PA.toString());
        if (item instanceof ChainProcessor && ((ChainProcessor) item).isSelected()) {
            NodeGraph pa = findGraph(ProbeConfig2.ScanMode.BUILD_IN_PA.toString());
            if (pa != null) {
                return pa;
            }
        }
        return findGraph(ProbeConfig2.ScanMode.DEFAULT.toString());
    }
}
