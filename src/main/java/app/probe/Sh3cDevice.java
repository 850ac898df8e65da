/*
 * Describes a USB-attached probe with a single transducer slot, assembled entirely in the
 * constructor. The constructor parses the address string into code, model, letter and name, then
 * builds one ProbeNode through buildProbeNode, which calls buildConfigNode for its only
 * configuration, and finally stores the graph from buildChain. buildChain reads the probes list,
 * so it must run only after that list is filled. createSession wraps a codec in an
 * UltrasoundDevice whose settings come from a freshly built chain and whose data pipe uses
 * TxPowerCurve for gain.
 */
package app.probe;

import app.probe.AveragingFilter;

import java.util.ArrayList;
import java.util.List;

class Sh3cDevice extends BaseDevice {

    /**
     * Expects a space in the address followed by at least two more characters. For "abc D-12", sp
     * is 3, letter is 'D' and code is "WHP12". With no space, sp is -1, so letter is charAt(0) and
     * code starts at index 2. A string too short past the space throws
     * StringIndexOutOfBoundsException.
     */
    Sh3cDevice(String usbAddress) {
        int sp = usbAddress.indexOf(' ');
        code = ("WHP" + usbAddress.substring(sp + 3)).toUpperCase();
        model = "SH-3C";
        letter = (char) usbAddress.charAt(sp + 1);
        name = usbAddress;
        // getSuffix() is called only after name, model, letter and address have been assigned.
        ProbeNode node = buildProbeNode(ProbeType.PROBE_USB + "." + getSuffix() + "." + ChainSlot.TRANS_DEFAULT);
        // The list holds exactly one node, and buildChain casts index 0 to ProbeNode.
        probes = new ArrayList<ProbeNode>();
        probes.add(node);
        // Must follow the assignment of probes, because buildChain reads probes.get(0).
        pipeline = buildChain();
    }

    /**
     * Each call builds a new chain with a new sequence, collector, toggle and channel set. The
     * probe nodes and their config graphs are the same objects in every session's chain. The
     * session also keeps a back-reference to this device.
     */
    @Override public Channel createSession(MessageCodec codec) {
        UltrasoundDevice session = new UltrasoundDevice(codec);
        session.setSettingsManager(ItemRegistry.forPipeline(buildChain()));
        ConfigHolder pipe = UsbResponseFactory.create();
        pipe.gainFunction = new TxPowerCurve();
        session.setDataPipe(pipe);
        session.device = this;
        return session;
    }

    /**
     * Returns a new ProbeSession2 on every call, with a new Sh3cProfile attached.
     */
    @Override protected MessageCodec createStatus() {
        ProbeSession2 sess = new ProbeSession2();
        sess.attachSocket(new Sh3cProfile());
        return sess;
    }

    /**
     * Wraps the probes list in a ControlledSequence and lets a ChainCollector observe it. The
     * collector links the first probe's config graph under the TRANS_DEFAULT label. The returned
     * graph holds the channel set, the toggle and the sequence, in that order. The channel set is
     * built from the BM23 module label and the id taken from name. An empty probes list throws
     * IndexOutOfBoundsException.
     */
    public NodeGraph buildChain() {
        ScanItem session = new ControlledSequence(false, false, probes, 0);
        ChainCollector linker = new ChainCollector();
        session.addObserver(linker);
        ProbeNode p0 = (ProbeNode) probes.get(0);
        linker.attach(p0.config, ChainSlot.TRANS_DEFAULT.toString());
        ToggleSetting updater = new ToggleSetting(true, true, false);
        return NodeGraph.fromNodes(new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(), BaseDevice.extractId(name)), updater, session);
    }

    /**
     * The config key is sessionKey plus "." plus the DEFAULT scan mode. The single config's graph
     * is linked under the same DEFAULT label, so the linker label and the key suffix match. The
     * returned node carries the key, a graph containing only the ChainProcessor, and the config.
     */
    ProbeNode buildProbeNode(String sessionKey) {
        String configKey = sessionKey + "." + ProbeConfig2.ScanMode.DEFAULT;
        ProbeConfig2.ScanMode.BUILD_IN_PA.toString();
        ProbeConfig2 config = buildConfigNode(configKey);
        NodeGraph configPipeline = config.config;
        List<ProbeConfig2> configs = new ArrayList<ProbeConfig2>();
        configs.add(config);
        ScanItem session = new ChainProcessor(true, false, configs, false);
        ChainLinker linker = new ChainLinker();
        String labelA = ProbeConfig2.ScanMode.DEFAULT.toString();
        linker.attach(configPipeline, labelA);
        session.addObserver(linker);
        NodeGraph pipeline = NodeGraph.fromNodes(session);
        return new ProbeNode(sessionKey, pipeline, config);
    }

    /**
     * Fills four settings groups, signal, channel, band and harmonic, and builds the ProbeConfig2
     * from them through ProfileBuilder. It then enables the compound item and attaches a
     * FrameProcessor with a mode table, link-based sources and a MasterCompounder. The gains,
     * levels, scales and delays arrays are indexed 0 to 3 in parallel.
     */
    ProbeConfig2 buildConfigNode(String configKey) {
        BaseSettings.SignalConfig radio = new BaseSettings.SignalConfig();
        radio.startX = 100000;
        radio.startY = GainUtil.convert(19.2f);
        radio.enabled = true;
        radio.clockMhz = 19.2f;
        radio.width = 192;
        radio.height = 512;
        radio.gains[0] = 50000000f;
        radio.gains[1] = 33333334f;
        radio.gains[2] = 20000000f;
        radio.gains[3] = 16666667f;
        radio.levels[0] = 502;
        radio.levels[1] = 502;
        radio.levels[2] = 502;
        radio.levels[3] = 502;
        radio.scales[0] = 7.88f;
        radio.scales[1] = 11.80f;
        radio.scales[2] = 19.70f;
        radio.scales[3] = 23.64f;
        radio.rate = 100000000;
        radio.delays[0] = 2;
        radio.delays[1] = 3;
        radio.delays[2] = 5;
        radio.delays[3] = 6;
        radio.values = new LookupTableBuilder(5).build();
        BaseSettings.ChannelConfig exposure = new BaseSettings.ChannelConfig();
        exposure.mode = 0;
        exposure.count = 1;
        exposure.harmonicOffCurves[0][0] = 4.0f;
        exposure.harmonicOffCurves[1][0] = 6.0f;
        exposure.harmonicOffCurves[2][0] = 9.0f;
        exposure.harmonicOffCurves[3][0] = 15.0f;
        exposure.secondaryCount = 1;
        exposure.harmonicOnCurves[0][0] = 4.0f;
        exposure.harmonicOnCurves[1][0] = 6.0f;
        exposure.harmonicOnCurves[2][0] = 9.0f;
        exposure.harmonicOnCurves[3][0] = 15.0f;
        exposure.threshold = 18.00f;
        exposure.ratio = 22.00f;
        exposure.selectMode = 3;
        exposure.selectList[0] = 0;
        exposure.selectList[1] = 7;
        exposure.selectList[2] = -7;
        BaseSettings.BandConfig buffer = new BaseSettings.BandConfig();
        buffer.focusStart = 0;
        buffer.rows = 4;
        buffer.points[0] = 4.0f;
        buffer.points[1] = 6.0f;
        buffer.points[2] = 12.0f;
        buffer.points[3] = 18.0f;
        buffer.offsetA = 10;
        buffer.scaleA = 16;
        // Integer division: 512 / 2 gives 256.
        buffer.scaleB = radio.height / 2;
        buffer.scaleC = 16;
        buffer.scaleD = 64;
        buffer.binCount = 4;
        buffer.binTable[0] = 1000;
        buffer.binTable[1] = 1600;
        buffer.binTable[2] = 2500;
        buffer.binTable[3] = 4000;
        buffer.speechLevel = 16.60f;
        buffer.filterOrder = 4;
        buffer.filterWeights[0] = 16.60f;
        buffer.filterWeights[1] = 14.20f;
        buffer.filterWeights[2] = 14.20f;
        buffer.filterWeights[3] = 14.20f;
        buffer.stageCount = 16;
        buffer.valueCount = 5;
        buffer.valueList[0] = 0;
        buffer.valueList[1] = 7;
        buffer.valueList[2] = 12;
        buffer.valueList[3] = -7;
        buffer.valueList[4] = -12;
        buffer.rowCount = 4;
        buffer.rowValues[0] = 4.0f;
        buffer.rowValues[1] = 6.0f;
        buffer.rowValues[2] = 12.0f;
        buffer.rowValues[3] = 18.0f;
        buffer.channelCount = 8;
        buffer.channelRanges[0] = 1600;
        buffer.channelRanges[1] = 2500;
        buffer.channelRanges[2] = 3200;
        buffer.channelRanges[3] = 4000;
        buffer.channelRanges[4] = 3200;
        buffer.channelRanges[5] = 5000;
        buffer.channelRanges[6] = 6400;
        buffer.channelRanges[7] = 8000;
        buffer.channelScale = 8;
        buffer.focusDepth = 16.60f;
        buffer.sampleCount = 4;
        buffer.samples[0] = 16.60f;
        buffer.samples[1] = 14.20f;
        buffer.samples[2] = 14.20f;
        buffer.samples[3] = 14.20f;
        buffer.pathCount = 5;
        buffer.pathAngles[0] = 0;
        buffer.pathAngles[1] = 7;
        buffer.pathAngles[2] = 12;
        buffer.pathAngles[3] = -7;
        buffer.pathAngles[4] = -12;
        buffer.depthCount = 3;
        buffer.weights[0] = 255;
        buffer.weights[1] = 128;
        buffer.weights[2] = 64;
        buffer.enabled = true;
        buffer.compressEnabled = true;
        BaseSettings.HarmonicConfig colors = new BaseSettings.HarmonicConfig();
        colors.baseFreq = 384;
        colors.harmonicFreq = 192;
        colors.step = 32;
        colors.pulseFreq = 192;
        colors.powerStep = 32;
        ProfileBuilder builder = new ProfileBuilder();
        builder.signal = radio;
        builder.signalEnabled = true;
        builder.channel = exposure;
        builder.extended = true;
        builder.band = buffer;
        builder.main = true;
        builder.harmonic = colors;
        builder.noiseFlag = true;
        ProbeConfig2 config = builder.build(configKey);
        // A missing COMPOUND node, or one with no visible item, is skipped silently. If the
        // visible item is not a CompoundScanItem, the cast throws ClassCastException.
        ScanItem compound = (ScanItem) config.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());
        if (compound != null && compound.resolveVisible() != null)
            ((CompoundScanItem) compound.resolveVisible()).setFlagAndNotify(true);
        FrameProcessor profile = new FrameProcessor();
        ModeTable2 table = new ModeTable2();
        // B and BM use baseFreq (384) with 0 as the last argument. BC and BP use harmonicFreq
        // (192) with 32, and BD uses pulseFreq (192) with 32.
        table.addMode(Setting.ScanMode.MODE_B.toString(), radio.height, colors.baseFreq, 0);
        table.addMode(Setting.ScanMode.MODE_BM.toString(), radio.height, colors.baseFreq, 0);
        table.addMode(Setting.ScanMode.MODE_BC.toString(), radio.height, colors.harmonicFreq, 32);
        table.addMode(Setting.ScanMode.MODE_BP.toString(), radio.height, colors.harmonicFreq, 32);
        table.addMode(Setting.ScanMode.MODE_BD.toString(), radio.height, colors.pulseFreq, 32);
        profile.imageSource = table;
        LinkConfig link = new LinkConfig();
        link.lanes = 2;
        link.channels = 2;
        // The link is configured with (false, -1) before it is marked disabled. Both the spectrum
        // and colour sources are then created from this same LinkConfig.
        link.configure(false, -1);
        link.enabled = false;
        profile.spectrumSource = CompounderFactory.create(link);
        profile.colorSource = SignalTransformer.create(link);
        profile.pwSource = new BlockDataBuffer();
        profile.dopplerOverlay = new PayloadDecoder();
        profile.scanConverter = new AveragingFilter(1);
        MasterCompounder processor = new MasterCompounder();
        float[] delays = new float[4];
        // The division is done in double, then cast to float. For example, 770000 / 50000000 gives
        // 0.0154 and 770000 / 16666667 gives about 0.0462. A zero gain would give Infinity, not an
        // exception.
        for (int i = 0; i < 4; i++)
            delays[i] = (float) (770000.0 / radio.gains[i]);
        // bProc is sized from radio.width (192) and bmProc from colors.baseFreq (384). bmProc
        // handles B and BM, and bProc is the default for every other mode.
        MultiBandProcessor bProc = new MultiBandProcessor(radio.width, radio.height, radio.startX, radio.startY, 7.0f, delays, 0.7f);
        MultiBandProcessor bmProc = new MultiBandProcessor(colors.baseFreq, radio.height, radio.startX, radio.startY, 7.0f, delays, 0.7f);
        // The default is registered first, and then bmProc is registered for the two B-type modes.
        processor.registerDefault(bProc);
        processor.register(bmProc, Setting.ScanMode.MODE_B.toString());
        processor.register(bmProc, Setting.ScanMode.MODE_BM.toString());
        profile.processor = processor;
        config.profile = profile;
        return config;
    }

    // Gain level 1 maps to +7, level 3 to -7, any other level to 0.
    static class TxPowerCurve implements GainFunction {
        /**
         * Ignores mode and decides only on the gain level. For example, gainAt(0, 1) returns 7.0f.
         */
        @Override public float gainAt(int mode, int gain) {
            return gain == 1 ? 7.0f :
                   gain == 3 ? -7.0f :
                   0.0f;
        }
    }

    /**
     * Installed as the Doppler overlay in buildConfigNode. Its buildFrame passes straight through
     * to FrameEncoder.
     */
    static class PayloadDecoder extends FrameEncoder {
        @Override
        byte[] buildFrame(UltrasoundDevice session, int cmdId) {
            return super.buildFrame(session, cmdId);
        }
    }
}
