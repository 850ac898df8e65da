/*
 * Describes a wireless probe device with two transducer nodes and builds its settings graph and
 * session objects. The constructor derives the identity fields from the device id. It builds node
 * A from a low-range and a high-range scan profile, node B from one compounding profile, and then
 * the top-level pipeline from both. Each profile method fills signal, channel and band settings,
 * builds a ProbeConfig2 under the given key and attaches a FrameProcessor whose spectrum and color
 * stages share one LinkConfig. createSession wraps a codec in an UltrasoundDevice wired to a
 * freshly built pipeline and a GainCurve.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

class WifiModuleDevice extends BaseDevice {
    @Override
    public Channel createSession(MessageCodec codec) {
        // Each call makes a new session. buildPipeline gives it new top-level setting items,
        // though the probe graphs those items link to are the ones built in the constructor.
        UltrasoundDevice task = new UltrasoundDevice(codec);
        task.setSettingsManager(ItemRegistry.forPipeline(buildPipeline()));
        ConfigHolder params = ProfileFactory.create();
        // The holder comes from ProfileFactory; only its gain function is replaced here.
        params.gainFunction = new GainCurve();
        task.setDataPipe(params);
        task.device = this;
        return task;
    }

    @Override
    public MessageCodec createStatus() {
        return new CodecDefault();
    }

    /**
     * This method reads probes.get(0) and probes.get(1), so the probes list must already hold both
     * nodes; the constructor adds them before calling it.
     */
    public NodeGraph buildPipeline() {
        ScanItem proc = new BeamformerFrontEnd(false, true, probes, 0);
        ChainCollector sink = new ChainCollector();
        // The front end's observers include a collector that holds both probe graphs, keyed by the
        // TRANS_A and TRANS_B slot names.
        proc.addObserver(sink);
        NodeGraph graphA = ((ProbeNode) probes.get(0)).config;
        NodeGraph graphB = ((ProbeNode) probes.get(1)).config;
        sink.attach(graphA, ChainSlot.TRANS_A.toString());
        sink.attach(graphB, ChainSlot.TRANS_B.toString());
        // The switch is visible and locked, with an initial state of false. Being locked lets
        // setOn change it, and isReady reports currentState, which starts false.
        LiveSwitch liveSwitch = new LiveSwitch(true, true, false);
        // Graph order is channel set, live switch, then front end; the channel set carries the id
        // extracted from name.
        return NodeGraph.fromNodes(new ScanItem[]{new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(), BaseDevice.extractId(name)), liveSwitch, proc});
    }

    static class GainCurve implements GainFunction {
        @Override
        public float gainAt(int fd, int code) {
            // Only the low four bits select the gear. For example, code 19 gives gear 3, which
            // with fd 1 yields -7.
            int gear = code & 15;
            if (fd == 1) {
                if (gear == 1) {
                    return 7.0F;
                }
                if (gear == 3) {
                    return -7.0F;
                }
            }
            // Any fd other than 1, or any gear other than 1 or 3, gives no offset.
            return 0.0F;
        }
    }

    WifiModuleDevice(String devId) {
        // Parsing expects a space: the letter is the character just after it, and the model part
        // starts three characters past it. With id "P A-7", idx is 1, the letter is 'A' and the
        // code becomes "UXH7". With no space, idx is -1, so the letter is the first character. A
        // string too short for idx + 3 makes substring throw.
        int idx = devId.indexOf(" ");
        String modelPart = devId.substring(idx + 3);
        this.code = ("UXH" + modelPart).toUpperCase();
        this.model = "UX-8H";
        this.letter = devId.charAt(idx + 1);
        this.name = devId;
        // Both keys share the wireless probe prefix and the suffix from getSuffix, differing only
        // in the slot name.
        String keyA = ProbeType.PROBE_WIFI.toString() + "." + getSuffix() + "." + ChainSlot.TRANS_A.toString();
        String keyB = ProbeType.PROBE_WIFI.toString() + "." + getSuffix() + "." + ChainSlot.TRANS_B.toString();
        // Node A holds two scan modes and node B one. Their list order, A then B, is what
        // buildPipeline indexes.
        ProbeNode profileA = buildDualPathProfile(keyA);
        ProbeNode profileB = buildSinglePathProfile(keyB);
        this.probes = new ArrayList();
        this.probes.add(profileA);
        this.probes.add(profileB);
        // This must run after the probes list is filled, since buildPipeline reads it.
        this.pipeline = buildPipeline();
    }

    /**
     * A profile is built in three steps: fill the signal, channel and band settings; let
     * ProfileBuilder turn them into a ProbeConfig2 under key; then attach a FrameProcessor.
     * Entries 0 to 3 of gains, levels, scales and delays are filled index by index, so each array
     * needs at least four slots.
     */
    ProbeConfig2 buildLowRangeProfile(String key) {
        BaseSettings.SignalConfig radio = new BaseSettings.SignalConfig();
        radio.startX = 60.0f;
        radio.startY = 0.78365284f;
        radio.enabled = false;
        radio.width = 96;
        radio.height = 512;
        radio.gains[0] = 4444444.5f;
        radio.gains[1] = 2500000.0f;
        radio.gains[2] = 1666666.6f;
        radio.gains[3] = 1290322.6f;
        radio.levels[0] = 512;
        radio.levels[1] = 512;
        radio.levels[2] = 512;
        radio.levels[3] = 512;
        radio.scales[0] = 90.0f;
        radio.scales[1] = 160.0f;
        radio.scales[2] = 240.0f;
        radio.scales[3] = 305.0f;
        radio.rate = 40000000.0f;
        radio.delays[0] = 9;
        radio.delays[1] = 16;
        radio.delays[2] = 24;
        radio.delays[3] = 31;
        radio.values = new LookupTableBuilder(5).build();
        BaseSettings.ChannelConfig exposure = new BaseSettings.ChannelConfig();
        exposure.mode = 1;
        exposure.count = 1;
        exposure.harmonicOffCurves[0][0] = 40.0f;
        exposure.harmonicOffCurves[1][0] = 60.0f;
        exposure.harmonicOffCurves[2][0] = 80.0f;
        exposure.harmonicOffCurves[3][0] = 100.0f;
        exposure.secondaryCount = 1;
        exposure.harmonicOnCurves[0][0] = 40.0f;
        exposure.harmonicOnCurves[1][0] = 60.0f;
        exposure.harmonicOnCurves[2][0] = 80.0f;
        exposure.harmonicOnCurves[3][0] = 100.0f;
        exposure.selectMode = 1;
        exposure.selectList[0] = 0;
        exposure.threshold = 3.2f;
        exposure.ratio = 4.0f;
        BaseSettings.BandConfig buffer = new BaseSettings.BandConfig();
        buffer.focusStart = 1;
        buffer.rows = 4;
        buffer.points[0] = 20.0f;
        buffer.points[1] = 60.0f;
        buffer.points[2] = 80.0f;
        buffer.points[3] = 100.0f;
        buffer.offsetA = 20;
        buffer.scaleA = 16;
        // Integer division: 512 * 2 / 5 = 1024 / 5 = 204.
        buffer.scaleB = (radio.height * 2) / 5;
        buffer.scaleC = 16;
        buffer.scaleD = 48;
        buffer.binCount = 4;
        buffer.binTable[0] = 1250;
        buffer.binTable[1] = 1600;
        buffer.binTable[2] = 2500;
        buffer.binTable[3] = 3200;
        buffer.speechLevel = 2.5f;
        buffer.stageCount = 16;
        buffer.valueCount = 1;
        buffer.valueList[0] = 0;
        buffer.rowCount = 4;
        buffer.rowValues[0] = 20.0f;
        buffer.rowValues[1] = 40.0f;
        buffer.rowValues[2] = 80.0f;
        buffer.rowValues[3] = 100.0f;
        buffer.channelCount = 4;
        buffer.channelRanges[0] = 1250;
        buffer.channelRanges[1] = 1600;
        buffer.channelRanges[2] = 2000;
        buffer.channelRanges[3] = 2500;
        buffer.channelScale = 8;
        buffer.focusDepth = 2.5f;
        buffer.pathCount = 1;
        buffer.pathAngles[0] = 0;
        buffer.depthCount = 3;
        buffer.weights[0] = 255;
        buffer.weights[1] = 128;
        buffer.weights[2] = 64;
        buffer.enabled = true;
        buffer.compressEnabled = false;
        BaseSettings config = new ProfileBuilder();
        config.signal = radio;
        config.signalEnabled = true;
        config.channel = exposure;
        config.extended = true;
        config.band = buffer;
        config.main = true;
        ProbeConfig2 result = config.build(key);
        FrameProcessor fp = new FrameProcessor();
        // The image source takes its height and width from the signal settings, so changing
        // radio.width also resizes it.
        fp.imageSource = ModeTable2.create(radio.height, radio.width, 32);
        LinkConfig lc = new LinkConfig();
        lc.lanes = 2;
        lc.channels = 2;
        // enabled is assigned after configure, so whatever configure left there is overwritten
        // with false.
        lc.configure(false, -1);
        lc.enabled = false;
        // The spectrum and color stages wrap the same LinkConfig instance, so a change to lc is
        // seen by both.
        fp.spectrumSource = CompounderFactory.create(lc);
        fp.colorSource = SignalTransformer.create(lc);
        fp.pwSource = new BlockDataBuffer();
        fp.dopplerOverlay = new SettingsPacketBuilder();
        fp.scanConverter = new AveragingFilter(1);
        result.profile = fp;
        return result;
    }

    /**
     * Follows the same layout as the low-range profile. Among other differences, it uses width 128
     * and its own gain, scale, delay and band tables. Its link has three channels in mode 1, is
     * configured with true and 48 and left enabled, and it uses averaging filter 0.
     */
    ProbeConfig2 buildHighRangeProfile(String key) {
        BaseSettings.SignalConfig radio = new BaseSettings.SignalConfig();
        radio.startX = 0.0f;
        radio.startY = 1.3962634f;
        radio.enabled = false;
        radio.width = 128;
        radio.height = 512;
        radio.gains[0] = 4444444.5f;
        radio.gains[1] = 3333333.2f;
        radio.gains[2] = 2500000.0f;
        radio.gains[3] = 2000000.0f;
        radio.levels[0] = 512;
        radio.levels[1] = 512;
        radio.levels[2] = 512;
        radio.levels[3] = 512;
        radio.scales[0] = 90.0f;
        radio.scales[1] = 120.0f;
        radio.scales[2] = 160.0f;
        radio.scales[3] = 200.0f;
        radio.rate = 40000000.0f;
        radio.delays[0] = 9;
        radio.delays[1] = 12;
        radio.delays[2] = 16;
        radio.delays[3] = 20;
        radio.values = new LookupTableBuilder(5).build();
        BaseSettings.ChannelConfig exposure = new BaseSettings.ChannelConfig();
        exposure.mode = 1;
        exposure.count = 1;
        exposure.harmonicOffCurves[0][0] = 50.0f;
        exposure.harmonicOffCurves[1][0] = 50.0f;
        exposure.harmonicOffCurves[2][0] = 80.0f;
        exposure.harmonicOffCurves[3][0] = 80.0f;
        exposure.secondaryCount = 1;
        exposure.harmonicOnCurves[0][0] = 50.0f;
        exposure.harmonicOnCurves[1][0] = 50.0f;
        exposure.harmonicOnCurves[2][0] = 80.0f;
        exposure.harmonicOnCurves[3][0] = 80.0f;
        exposure.selectMode = 1;
        exposure.selectList[0] = 0;
        exposure.threshold = 3.6f;
        exposure.ratio = 4.0f;
        BaseSettings.BandConfig buffer = new BaseSettings.BandConfig();
        buffer.focusStart = 1;
        buffer.rows = 4;
        buffer.points[0] = 50.0f;
        buffer.points[1] = 50.0f;
        buffer.points[2] = 80.0f;
        buffer.points[3] = 80.0f;
        buffer.offsetA = 20;
        buffer.scaleA = 16;
        // This is the same integer division as the low-range profile, giving 204.
        buffer.scaleB = (radio.height * 2) / 5;
        buffer.scaleC = 16;
        buffer.scaleD = 48;
        buffer.binCount = 4;
        buffer.binTable[0] = 2000;
        buffer.binTable[1] = 2500;
        buffer.binTable[2] = 4000;
        buffer.binTable[3] = 5000;
        buffer.speechLevel = 2.5f;
        buffer.stageCount = 16;
        buffer.valueCount = 1;
        buffer.valueList[0] = 0;
        buffer.rowCount = 4;
        buffer.rowValues[0] = 50.0f;
        buffer.rowValues[1] = 50.0f;
        buffer.rowValues[2] = 80.0f;
        buffer.rowValues[3] = 80.0f;
        buffer.channelCount = 4;
        buffer.channelRanges[0] = 2000;
        buffer.channelRanges[1] = 2500;
        buffer.channelRanges[2] = 3200;
        buffer.channelRanges[3] = 4000;
        buffer.channelScale = 8;
        buffer.focusDepth = 2.5f;
        buffer.pathCount = 1;
        buffer.pathAngles[0] = 0;
        buffer.depthCount = 3;
        buffer.weights[0] = 255;
        buffer.weights[1] = 128;
        buffer.weights[2] = 64;
        buffer.enabled = true;
        buffer.compressEnabled = false;
        BaseSettings config = new ProfileBuilder();
        config.signal = radio;
        config.signalEnabled = true;
        config.channel = exposure;
        config.extended = true;
        config.band = buffer;
        config.main = true;
        ProbeConfig2 result = config.build(key);
        FrameProcessor fp = new FrameProcessor();
        fp.imageSource = ModeTable2.create(radio.height, radio.width, 32);
        LinkConfig lc = new LinkConfig();
        lc.lanes = 2;
        lc.channels = 3;
        lc.mode = 1;
        // configure runs before enabled is set, so the final true holds whatever configure did to
        // that field.
        lc.configure(true, 48);
        lc.enabled = true;
        fp.spectrumSource = CompounderFactory.create(lc);
        fp.colorSource = SignalTransformer.create(lc);
        fp.pwSource = new BlockDataBuffer();
        fp.dopplerOverlay = new SettingsPacketBuilder();
        fp.scanConverter = new AveragingFilter(0);
        result.profile = fp;
        return result;
    }

    /**
     * Compounding profile for node B: width 192 and the signal enabled with a 31.68 clock. A
     * MasterCompounder stage is added after the usual FrameProcessor stages.
     */
    ProbeConfig2 buildCompoundProfile(String key) {
        BaseSettings.SignalConfig radio = new BaseSettings.SignalConfig();
        radio.startX = 100000.0f;
        // startY and clockMhz both use 31.68, so changing one without the other makes them
        // disagree.
        radio.startY = GainUtil.convert(31.68f);
        radio.enabled = true;
        radio.clockMhz = 31.68f;
        radio.width = 192;
        radio.height = 512;
        radio.gains[0] = 2.0E7f;
        radio.gains[1] = 1.0E7f;
        radio.gains[2] = 6666666.5f;
        radio.gains[3] = 4000000.0f;
        radio.levels[0] = 502;
        radio.levels[1] = 502;
        radio.levels[2] = 502;
        radio.levels[3] = 502;
        radio.scales[0] = 20.0f;
        radio.scales[1] = 40.0f;
        radio.scales[2] = 60.0f;
        radio.scales[3] = 100.0f;
        radio.rate = 40000000.0f;
        radio.delays[0] = 2;
        radio.delays[1] = 4;
        radio.delays[2] = 6;
        radio.delays[3] = 10;
        radio.values = new LookupTableBuilder(5).build();
        BaseSettings.ChannelConfig exposure = new BaseSettings.ChannelConfig();
        exposure.mode = 0;
        exposure.count = 1;
        exposure.harmonicOffCurves[0][0] = 6.0f;
        exposure.harmonicOffCurves[1][0] = 10.0f;
        exposure.harmonicOffCurves[2][0] = 20.0f;
        exposure.harmonicOffCurves[3][0] = 30.0f;
        exposure.secondaryCount = 2;
        exposure.harmonicOnCurves[0][0] = 6.0f;
        exposure.harmonicOnCurves[1][0] = 10.0f;
        exposure.harmonicOnCurves[2][0] = 20.0f;
        exposure.harmonicOnCurves[3][0] = 30.0f;
        exposure.threshold = 7.5f;
        exposure.ratio = 10.0f;
        exposure.selectMode = 3;
        exposure.selectList[0] = 0;
        exposure.selectList[1] = 7;
        exposure.selectList[2] = -7;
        BaseSettings.BandConfig buffer = new BaseSettings.BandConfig();
        buffer.focusStart = 0;
        buffer.rows = 4;
        buffer.points[0] = 10.0f;
        buffer.points[1] = 15.0f;
        buffer.points[2] = 25.0f;
        buffer.points[3] = 35.0f;
        buffer.offsetA = 10;
        buffer.scaleA = 16;
        // 512 / 2 = 256, unlike the two-fifths rule of the other profiles.
        buffer.scaleB = radio.height / 2;
        buffer.scaleC = 16;
        buffer.scaleD = 64;
        buffer.binCount = 4;
        buffer.binTable[0] = 1250;
        buffer.binTable[1] = 2000;
        buffer.binTable[2] = 3200;
        buffer.binTable[3] = 4000;
        buffer.speechLevel = 5.0f;
        buffer.stageCount = 16;
        // valueCount and pathCount are both 5, and each list gets five entries with the same set
        // 0, 7, 12, -7, -12.
        buffer.valueCount = 5;
        buffer.valueList[0] = 0;
        buffer.valueList[1] = 7;
        buffer.valueList[2] = 12;
        buffer.valueList[3] = -7;
        buffer.valueList[4] = -12;
        buffer.rowCount = 4;
        buffer.rowValues[0] = 10.0f;
        buffer.rowValues[1] = 15.0f;
        buffer.rowValues[2] = 25.0f;
        buffer.rowValues[3] = 35.0f;
        // channelCount is 8 here against 4 in the other profiles, and all eight channelRanges
        // entries are filled.
        buffer.channelCount = 8;
        buffer.channelRanges[0] = 1250;
        buffer.channelRanges[1] = 2000;
        buffer.channelRanges[2] = 3200;
        buffer.channelRanges[3] = 4000;
        buffer.channelRanges[4] = 2500;
        buffer.channelRanges[5] = 4000;
        buffer.channelRanges[6] = 6400;
        buffer.channelRanges[7] = 8000;
        buffer.channelScale = 8;
        buffer.focusDepth = 5.0f;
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
        BaseSettings config = new ProfileBuilder();
        config.signal = radio;
        config.signalEnabled = true;
        config.channel = exposure;
        config.extended = true;
        config.band = buffer;
        config.main = true;
        ProbeConfig2 result = config.build(key);
        // Looks up the compound feature node in the built config. If it exists and resolves to a
        // visible item, that item is switched on through setFlagAndNotify. The resolved item must
        // be a CompoundScanItem, or the cast throws ClassCastException.
        ScanItem compoundItem = (ScanItem) result.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());
        if (compoundItem != null && compoundItem.resolveVisible() != null) {
            ((CompoundScanItem) compoundItem.resolveVisible()).setFlagAndNotify(true);
        }
        FrameProcessor fp = new FrameProcessor();
        fp.imageSource = ModeTable2.create(radio.height, radio.width, 32);
        // Only lanes is set. The rest of this LinkConfig keeps its constructor defaults, and
        // configure is not called.
        LinkConfig lc = new LinkConfig();
        lc.lanes = 2;
        fp.spectrumSource = CompounderFactory.create(lc);
        fp.colorSource = SignalTransformer.create(lc);
        fp.pwSource = new BlockDataBuffer();
        fp.dopplerOverlay = new SettingsPacketBuilder();
        fp.scanConverter = new AveragingFilter(0);
        // Only a default processor is registered, so every setting key falls back to it in
        // MasterCompounder.
        MasterCompounder comp = new MasterCompounder();
        float[] freqMults = new float[4];
        for (int i = 0; i < 4; i++) {
            // Each multiplier is 770000 divided by a gain: 770000 / 2.0E7 = 0.0385, then 0.077,
            // about 0.1155 and 0.1925. The loop reads gains 0 to 3.
            freqMults[i] = (float) (770000.0 / radio.gains[i]);
        }
        // The processor takes the signal width, height, startX and startY, so it follows any
        // change made to those fields above.
        comp.registerDefault(new MultiBandProcessor(radio.width, radio.height, radio.startX, radio.startY, 7.0f, freqMults, 1.0f));
        fp.processor = comp;
        result.profile = fp;
        return result;
    }

    ProbeNode buildDualPathProfile(String key) {
        // Each mode key is the node key, a dot, and the scan mode's string form.
        String mode1 = key + "." + ProbeConfig2.ScanMode.DEFAULT.toString();
        String mode2 = key + "." + ProbeConfig2.ScanMode.BUILD_IN_PA.toString();
        ProbeConfig2 config1 = buildLowRangeProfile(mode1);
        ProbeConfig2 config2 = buildHighRangeProfile(mode2);
        NodeGraph graph1 = config1.config;
        NodeGraph graph2 = config2.config;
        List profiles = new ArrayList();
        profiles.add(config1);
        profiles.add(config2);
        // The profile list order, low range then high range, lines up with the DEFAULT and
        // BUILD_IN_PA graphs attached to the linker below.
        ScanItem gtProcessor = new ChainProcessor(true, false, profiles, false);
        ChainLinker linker = new ChainLinker();
        linker.attach(graph1, ProbeConfig2.ScanMode.DEFAULT.toString());
        linker.attach(graph2, ProbeConfig2.ScanMode.BUILD_IN_PA.toString());
        // The linker observes the chain processor and holds each mode's graph under that mode's
        // name.
        gtProcessor.addObserver(linker);
        // Besides the one-item graph holding the chain processor, the node keeps both configs.
        return new ProbeNode(key, NodeGraph.fromNodes(gtProcessor), config1, config2);
    }

    ProbeNode buildSinglePathProfile(String key) {
        // Concatenating the enum calls its toString, giving the same form as the explicit calls in
        // buildDualPathProfile.
        String mode = key + "." + ProbeConfig2.ScanMode.DEFAULT;
        ProbeConfig2 config = buildCompoundProfile(mode);
        NodeGraph graph = config.config;
        List profiles = new ArrayList();
        profiles.add(config);
        // Built like the dual-path processor, but with a single profile and false as its first
        // argument.
        ScanItem gtProcessor = new ChainProcessor(false, false, profiles, false);
        ChainLinker linker = new ChainLinker();
        linker.attach(graph, ProbeConfig2.ScanMode.DEFAULT.toString());
        gtProcessor.addObserver(linker);
        // Unlike node A, no configs are passed to this node, only the key and graph.
        return new ProbeNode(key, NodeGraph.fromNodes(gtProcessor));
    }
}
