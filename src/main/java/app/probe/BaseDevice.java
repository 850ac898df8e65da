package app.probe;

import java.util.List;
import java.util.function.Supplier;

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

    /**
     * For a model driven over the other transport's codec: each of its frame processors speaks that
     * transport's packet dialect (SettingsPacketBuilder over Wi-Fi, FrameEncoder over USB).
     */
    void useDialect(Supplier<BytesHelper> dialect) {
        for (ProbeNode node : probes) {
            for (ProbeConfig2 config : node.getConfigs()) {
                ((FrameProcessor) config.profile).dopplerOverlay = dialect.get();
            }
        }
    }

    /**
     * The session over Wi-Fi of a USB model: on the data pipe the Wi-Fi codec feeds (ProfileFactory's
     * chunks), with the model's gain function and table source.
     */
    static Channel overWifi(Channel session) {
        return onPipe((UltrasoundDevice) session, ProfileFactory.create());
    }

    /**
     * The session over USB of a Wi-Fi model: on the data pipe the USB codec feeds (UsbResponseFactory's
     * whole frames), its live switch a ToggleSetting, as the USB codec polls the probe while one is on.
     */
    static Channel overUsb(Channel session) {
        UltrasoundDevice device = (UltrasoundDevice) session;
        NodeGraph top = device.settingsManager.pipeline;
        top.addNode(new ToggleSetting(true, true, false));
        device.setSettingsManager(ItemRegistry.forPipeline(top));
        return onPipe(device, UsbResponseFactory.create());
    }

    private static Channel onPipe(UltrasoundDevice device, ConfigHolder pipe) {
        pipe.gainFunction = device.dataPipe.gainFunction;
        pipe.tableSource = device.dataPipe.tableSource;
        device.setDataPipe(pipe);
        return device;
    }
}
