package app.probe;

/**
 * Transducer slots of a probe: the single transducer of a one-head probe, or heads A to H. The
 * labels are the keys that ChainCollector and TransducerResolver hold the transducer graphs under
 * and that end a ProbeNode's key.
 */
public enum ChainSlot {
    TRANS_DEFAULT("trans_default"),
    TRANS_A("trans_a"),
    TRANS_B("trans_b"),
    TRANS_C("trans_c"),
    TRANS_D("trans_d"),
    TRANS_E("trans_e"),
    TRANS_F("trans_f"),
    TRANS_G("trans_g"),
    TRANS_H("trans_h");

    private final String label;

    private ChainSlot(String label) {
        this.label = label;
    }

    public String toString() {
        return this.label;
    }
}
