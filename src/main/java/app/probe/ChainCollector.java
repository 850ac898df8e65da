package app.probe;

/**
 * Observer of the TRANSDUCER item that holds one graph per transducer slot (ChainSlot keys) and
 * resolves to the graph of the selected transducer.
 */
public class ChainCollector extends ParamSetter {

    /**
     * The transducer index for a unit tag, the index ItemRegistry.findItem is asked with: each
     * unit of a multi-unit probe is its own transducer.
     */
    public static int channelFor(int mode) {
        return mode;
    }

    /**
     * Index 0 to 5 is TRANS_A to TRANS_F; without a graph there, or for a one-head probe, the
     * TRANS_DEFAULT graph.
     */
    @Override
    public NodeGraph graphFor(int index) {
        NodeGraph graph = findGraph(TransducerResolver.transducerName(index));
        return graph != null ? graph : findGraph(ChainSlot.TRANS_DEFAULT.toString());
    }

    @Override
    public NodeGraph resolve() {
        ScanItem item = findSetting(Setting.SettingKey.TRANSDUCER.toString());
        int index = item instanceof BeamformerFrontEnd ? ((BeamformerFrontEnd) item).getSelectedIndex() : 0;
        return graphFor(index);
    }
}
