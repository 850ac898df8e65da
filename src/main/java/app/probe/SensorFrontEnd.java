package app.probe;

import java.util.List;

/**
 * A TRANSDUCER item of a probe whose heads report a hardware code, which
 * TransducerChainResolver maps to a transducer slot.
 */
public abstract class SensorFrontEnd extends BeamformerFrontEnd {

    public SensorFrontEnd(boolean visible, boolean locked, List targets, int level) {
        super(visible, locked, targets, level);
    }

    public abstract byte getTransducerCode();
}
