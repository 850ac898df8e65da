package app.probe;

/**
 * Observer of a HARMONIC item (a CompressorStage): holds a harmonic-off and a harmonic-on graph
 * (HarmonicSwitchParam keys) and resolves to the one the item selects, while the item is in the
 * mode subgraph being collected (its ready flag): the compressors of the other modes add nothing.
 */
public class HarmonicSetter extends ParamSetter {

    @Override
    public NodeGraph resolve() {
        ScanItem item = findSetting(Setting.ImageFeature.HARMONIC.toString());
        if (item == null || !item.ready) {
            return null;
        }
        boolean on = item instanceof CompressorStage && ((CompressorStage) item).isActive();
        return findGraph((on ? HarmonicSwitchParam.HARMONIC_ON : HarmonicSwitchParam.HARMONIC_OFF).toString());
    }
}
