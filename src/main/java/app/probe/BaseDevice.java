package app.probe;

import java.util.List;

/**
 * A probe model, built from its route name (e.g. "SH-2R A-1234": the model code, a space, a letter
 * and the probe's serial). A model builds its ProbeNodes (one per transducer) and its top settings
 * graph; ScanManager asks it for its codec (createStatus) and, once that connects, for the session
 * over it (createSession).
 */
public abstract class BaseDevice extends LabeledSource {

    /**
     * The transport; its label begins each ProbeNode key.
     */
    public enum ProbeType {
        PROBE_WIFI("probe_wifi"),
        PROBE_USB("probe_usb");

        private final String label;

        private ProbeType(String label) {
            this.label = label;
        }

        public String toString() {
            return this.label;
        }
    }

    /**
     * The model of no known probe: its codec never connects.
     */
    public static final BaseDevice DEFAULT = new BaseDevice() {
        @Override
        public Channel createSession(MessageCodec codec) {
            return Channel.IDLE;
        }

        @Override
        protected MessageCodec createStatus() {
            return MessageCodec.IDLE;
        }
    };

    /** The route name. */
    public String name;
    /** The probe's id, its series prefix and the serial from the route name (e.g. "WHP1234"). */
    public String code;
    /** The model code, e.g. "SH-2R". */
    public String model;
    /** The letter after the route name's space. */
    public char letter;
    /** The name the user gave the probe, if any. */
    public String alias;
    public List<ProbeNode> probes;
    public NodeGraph pipeline;

    /**
     * The session (settings registry and data pipe) over a connected codec.
     */
    public abstract Channel createSession(MessageCodec codec);

    /**
     * The codec that connects to the probe.
     */
    protected abstract MessageCodec createStatus();

    /**
     * The middle part of this probe's ProbeNode keys: its id.
     */
    public String getSuffix() {
        return code;
    }

    /**
     * The route name the probe announced.
     */
    @Override
    public String getLabel() {
        return name;
    }

    public String getModel() {
        return model;
    }

    /**
     * The probe's id (code), e.g. WHP1234.
     */
    public String getSerialNumber() {
        return code;
    }

    public int getNodeCount() {
        return probes == null ? 0 : probes.size();
    }

    public ProbeNode getNode(int index) {
        return probes.get(index);
    }

    /**
     * The probe's default Wi-Fi channel, from the letter after the route name's first space: A is
     * channel 1, B channel 2, and so on.
     */
    public static int extractId(String name) {
        return Character.toUpperCase(name.charAt(name.indexOf(' ') + 1)) - 'A' + 1;
    }
}
