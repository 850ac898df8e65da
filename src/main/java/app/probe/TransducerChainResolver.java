/*
 * Picks the node graph that matches the transducer code the front end reports after a refresh.
 * Code 15 prefers the TRANS_A graph, eight codes map to fixed slots, and any other code gives
 * null.
 */
package app.probe;

public class TransducerChainResolver extends ChainCollector {

    @Override
    public NodeGraph resolve() {
        BeamformerFrontEnd fe =
                (BeamformerFrontEnd) findSetting(Setting.SettingKey.TRANSDUCER.toString());
        fe.refresh();

        // A front end that is not a SensorFrontEnd has no code to read, so no graph is chosen.
        if (!(fe instanceof SensorFrontEnd)) return null;
        byte code = ((SensorFrontEnd) fe).getTransducerCode();

        ChainSlot slot;
        if      (code == 15) {
            NodeGraph a = findGraph(ChainSlot.TRANS_A.toString());
            // If TRANS_A has no graph, code 15 falls back to the TRANS_DEFAULT lookup, which can
            // also return null.
            if (a != null) return a;
            slot = ChainSlot.TRANS_DEFAULT;
        }
        else if (code ==  7) slot = ChainSlot.TRANS_B;
        else if (code == 11) slot = ChainSlot.TRANS_C;
        else if (code ==  3) slot = ChainSlot.TRANS_D;
        else if (code == 13) slot = ChainSlot.TRANS_E;
        else if (code ==  5) slot = ChainSlot.TRANS_F;
        else if (code ==  9) slot = ChainSlot.TRANS_G;
        else if (code ==  1) slot = ChainSlot.TRANS_H;
        else return null;

        return findGraph(slot.toString());
    }
}
