/*
 * Describes a Wi-Fi probe with two transducer slots. The constructor parses the SSID the same way
 * as the USB variant, with a "WXP" prefix. It then builds slot A, which has two configs (DEFAULT
 * from buildModeAConfig and BUILD_IN_PA from buildModeBConfig), and slot B, which has one DEFAULT
 * config from buildModeCConfig. buildChain expects these two nodes at indices 0 and 1 in that
 * order. createSession matches the USB variant, except that it uses ProfileFactory and the
 * PowerLimitTable gain function. The three config builders share one shape: they fill signal,
 * channel and band settings, build through ProfileBuilder and attach a FrameProcessor. Only mode C
 * adds harmonic settings, the compound flag, an explicit mode table and a MasterCompounder.
 */
package app.probe;

import app.probe.AveragingFilter;

import java.util.ArrayList;
import java.util.List;

class Sx6chDevice extends BaseDevice {

    /**
     * Needs a space followed by at least two characters. For "abc D-12", letter is 'D' and code is
     * "WXP12". Without a space, the parse starts from index 2 and letter is the first character. A
     * string that is too short throws StringIndexOutOfBoundsException.
     */
    Sx6chDevice(String wifiSsid) {
        int sp = wifiSsid.indexOf(' ');
        code = ("WXP" + wifiSsid.substring(sp + 3)).toUpperCase();
        model = "SX-6CH";
        letter = (char) wifiSsid.charAt(sp + 1);
        name = wifiSsid;
        // The common key prefix for both slots. It is built after name, letter and code are set,
        // so getSuffix sees them.
        String t = ProbeType.PROBE_WIFI + "." + getSuffix();
        ProbeNode node0 = buildDualPathNode(t + "." + ChainSlot.TRANS_A.toString());
        ProbeNode node1 = buildSinglePathNode(t + "." + ChainSlot.TRANS_B.toString());
        // The order of adding matters: buildChain treats index 0 as TRANS_A and index 1 as
        // TRANS_B.
        probes = new ArrayList<ProbeNode>();
        probes.add(node0);
        probes.add(node1);
        // Must follow the filling of probes, since buildChain reads both entries.
        pipeline = buildChain();
    }

    /**
     * A new chain is built for each session, while the two probe nodes and their config graphs are
     * shared by all sessions. PowerLimitTable replaces the USB variant's curve.
     */
    @Override public Channel createSession(MessageCodec codec) {
        UltrasoundDevice session = new UltrasoundDevice(codec);
        session.setSettingsManager(ItemRegistry.forPipeline(buildChain()));
        ConfigHolder pipe = ProfileFactory.create();
        pipe.gainFunction = new PowerLimitTable();
        session.setDataPipe(pipe);
        session.device = this;
        return session;
    }

    /**
     * Returns a new CodecDefault on every call, with nothing attached.
     */
    @Override public MessageCodec createStatus() {
        return new CodecDefault();
    }

    /**
     * Wraps the probe list in a BeamformerFrontEnd and has a ChainCollector observe it. The
     * collector links slot 0's graph as TRANS_A and slot 1's graph as TRANS_B. The returned graph
     * holds the channel set, the live switch and the front end, in that order. Fewer than two
     * probes throws IndexOutOfBoundsException.
     */
    public NodeGraph buildChain() {
        ScanItem session = new BeamformerFrontEnd(false, true, probes, 0);
        ChainCollector linker = new ChainCollector();
        session.addObserver(linker);
        ProbeNode p0 = (ProbeNode) probes.get(0);
        ProbeNode p1 = (ProbeNode) probes.get(1);
        NodeGraph pA = p0.config, pB = p1.config;
        linker.attach(pA, ChainSlot.TRANS_A.toString());
        linker.attach(pB, ChainSlot.TRANS_B.toString());
        LiveSwitch updater = new LiveSwitch(true, true, false);
        return NodeGraph.fromNodes(new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(), BaseDevice.extractId(name)), updater, session);
    }

    /**
     * Builds the DEFAULT config of slot A. The signal is disabled and no clock is set. There is no
     * harmonic config, so neither the compound step nor a MasterCompounder is added. The image
     * source comes from ModeTable2.create, not from a per-mode table.
     */
    ProbeConfig2 buildModeAConfig(String sessionKey) {
        BaseSettings.SignalConfig radio = new BaseSettings.SignalConfig();
        radio.startX = 60;
        radio.startY = 1.0471976f;
        radio.enabled = false;
        radio.width = 128;
        radio.height = 512;
        radio.gains[0] = 4444444.5f;
        radio.gains[1] = 2500000f;
        radio.gains[2] = 1666666.6f;
        radio.gains[3] = 1333333.4f;
        radio.levels[0] = 512;
        radio.levels[1] = 512;
        radio.levels[2] = 512;
        radio.levels[3] = 512;
        radio.scales[0] = 90.0f;
        radio.scales[1] = 160.0f;
        radio.scales[2] = 240.0f;
        radio.scales[3] = 300.0f;
        radio.rate = 40000000;
        radio.delays[0] = 9;
        radio.delays[1] = 16;
        radio.delays[2] = 24;
        radio.delays[3] = 30;
        radio.values = new LookupTableBuilder(5).build();
        BaseSettings.ChannelConfig exposure = new BaseSettings.ChannelConfig();
        exposure.mode = 1;
        exposure.count = 1;
        exposure.harmonicOffCurves[0][0] = 20.0f;
        exposure.harmonicOffCurves[1][0] = 60.0f;
        exposure.harmonicOffCurves[2][0] = 100.0f;
        exposure.harmonicOffCurves[3][0] = 140.0f;
        exposure.secondaryCount = 1;
        exposure.harmonicOnCurves[0][0] = 20.0f;
        exposure.harmonicOnCurves[1][0] = 60.0f;
        exposure.harmonicOnCurves[2][0] = 100.0f;
        exposure.harmonicOnCurves[3][0] = 140.0f;
        exposure.selectMode = 1;
        exposure.selectList[0] = 0;
        // Only the first entry of selectList is set, matching selectMode 1.
        exposure.threshold = 3.2f;
        exposure.ratio = 5.0f;
        BaseSettings.BandConfig buffer = new BaseSettings.BandConfig();
        buffer.focusStart = 1;
        buffer.rows = 4;
        buffer.points[0] = 20.00f;
        buffer.points[1] = 60.00f;
        buffer.points[2] = 100.00f;
        buffer.points[3] = 140.00f;
        buffer.offsetA = 20;
        buffer.scaleA = 16;
        // Integer arithmetic: 512 * 2 = 1024, and 1024 / 5 = 204, so the 0.8 is dropped.
        buffer.scaleB = radio.height * 2 / 5;
        buffer.scaleC = 16;
        buffer.scaleD = 64;
        buffer.binCount = 4;
        buffer.binTable[0] = 800;
        buffer.binTable[1] = 1250;
        buffer.binTable[2] = 1600;
        buffer.binTable[3] = 2500;
        buffer.speechLevel = 2.50f;
        buffer.stageCount = 16;
        // Three values are written, matching valueCount. pathCount below likewise matches its
        // three angles.
        buffer.valueCount = 3;
        buffer.valueList[0] = 0;
        buffer.valueList[1] = 12;
        buffer.valueList[2] = -12;
        buffer.rowCount = 4;
        buffer.rowValues[0] = 20.0f;
        buffer.rowValues[1] = 60.0f;
        buffer.rowValues[2] = 100.0f;
        buffer.rowValues[3] = 140.0f;
        buffer.channelCount = 4;
        buffer.channelRanges[0] = 1250;
        buffer.channelRanges[1] = 1600;
        buffer.channelRanges[2] = 2000;
        buffer.channelRanges[3] = 2500;
        buffer.channelScale = 8;
        buffer.focusDepth = 2.50f;
        buffer.pathCount = 3;
        buffer.pathAngles[0] = 0;
        buffer.pathAngles[1] = 12;
        buffer.pathAngles[2] = -12;
        buffer.depthCount = 3;
        buffer.weights[0] = 255;
        buffer.weights[1] = 128;
        buffer.weights[2] = 64;
        buffer.enabled = true;
        buffer.compressEnabled = true;
        // Declared as BaseSettings but created as ProfileBuilder, so build runs through the base
        // type.
        BaseSettings config = new ProfileBuilder();
        config.signal = radio;
        config.signalEnabled = true;
        config.channel = exposure;
        config.extended = true;
        config.band = buffer;
        config.main = true;
        ProbeConfig2 probeConfig = config.build(sessionKey);
        FrameProcessor profile = new FrameProcessor();
        // Arguments are height 512, width 128, and 32.
        profile.imageSource = ModeTable2.create(radio.height, radio.width, 32);
        LinkConfig link = new LinkConfig();
        link.lanes = 2;
        link.channels = 2;
        // Same disabled link as in mode C: two lanes, two channels, configured with (false, -1).
        link.configure(false, -1);
        link.enabled = false;
        profile.spectrumSource = CompounderFactory.create(link);
        profile.colorSource = SignalTransformer.create(link);
        profile.pwSource = new BlockDataBuffer();
        profile.dopplerOverlay = new SettingsPacketBuilder();
        profile.scanConverter = new AveragingFilter(0);
        probeConfig.profile = profile;
        return probeConfig;
    }

    /**
     * Builds slot A's BUILD_IN_PA config. It has the same structure as mode A, but with its own
     * gains, scales, delays and depth points, a single value and path entry, a three-way select
     * list, and an enabled three-channel link.
     */
    ProbeConfig2 buildModeBConfig(String sessionKey) {
        BaseSettings.SignalConfig radio = new BaseSettings.SignalConfig();
        radio.startX = 0;
        radio.startY = 1.3962634f;
        radio.enabled = false;
        radio.width = 128;
        radio.height = 512;
        radio.gains[0] = 4444444.5f;
        radio.gains[1] = 3076923.0f;
        radio.gains[2] = 2500000f;
        radio.gains[3] = 2000000f;
        radio.levels[0] = 512;
        radio.levels[1] = 512;
        radio.levels[2] = 512;
        radio.levels[3] = 512;
        radio.scales[0] = 90.0f;
        radio.scales[1] = 130.0f;
        radio.scales[2] = 160.0f;
        radio.scales[3] = 200.0f;
        radio.rate = 40000000;
        radio.delays[0] = 9;
        radio.delays[1] = 13;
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
        exposure.selectMode = 3;
        exposure.selectList[0] = 0;
        exposure.selectList[1] = -7;
        exposure.selectList[2] = 7;
        exposure.threshold = 3.2f;
        exposure.ratio = 4.0f;
        BaseSettings.BandConfig buffer = new BaseSettings.BandConfig();
        buffer.focusStart = 1;
        buffer.rows = 4;
        buffer.points[0] = 50.00f;
        buffer.points[1] = 50.00f;
        buffer.points[2] = 80.00f;
        buffer.points[3] = 80.00f;
        buffer.offsetA = 20;
        buffer.scaleA = 16;
        // Again 512 * 2 / 5, which is 204 after integer division.
        buffer.scaleB = radio.height * 2 / 5;
        buffer.scaleC = 16;
        buffer.scaleD = 64;
        buffer.binCount = 4;
        buffer.binTable[0] = 1600;
        buffer.binTable[1] = 2000;
        buffer.binTable[2] = 3200;
        buffer.binTable[3] = 4000;
        buffer.speechLevel = 2.50f;
        buffer.stageCount = 16;
        // Only index 0 is written, matching valueCount 1. pathCount below is also 1 with one
        // angle.
        buffer.valueCount = 1;
        buffer.valueList[0] = 0;
        buffer.rowCount = 4;
        buffer.rowValues[0] = 50.0f;
        buffer.rowValues[1] = 50.0f;
        buffer.rowValues[2] = 80.0f;
        buffer.rowValues[3] = 80.0f;
        buffer.channelCount = 4;
        buffer.channelRanges[0] = 1600;
        buffer.channelRanges[1] = 2500;
        buffer.channelRanges[2] = 3200;
        buffer.channelRanges[3] = 4000;
        buffer.channelScale = 8;
        buffer.focusDepth = 2.50f;
        buffer.pathCount = 1;
        buffer.pathAngles[0] = 0;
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
        ProbeConfig2 probeConfig = config.build(sessionKey);
        FrameProcessor profile = new FrameProcessor();
        profile.imageSource = ModeTable2.create(radio.height, radio.width, 32);
        LinkConfig link = new LinkConfig();
        link.lanes = 2;
        // Three channels and mode 1 are set before configure is called. This is the only builder
        // that configures with (true, 24) and leaves the link enabled.
        link.channels = 3;
        link.mode = 1;
        link.configure(true, 24);
        link.enabled = true;
        profile.spectrumSource = CompounderFactory.create(link);
        profile.colorSource = SignalTransformer.create(link);
        profile.pwSource = new BlockDataBuffer();
        profile.dopplerOverlay = new SettingsPacketBuilder();
        profile.scanConverter = new AveragingFilter(0);
        probeConfig.profile = profile;
        return probeConfig;
    }

    /**
     * Builds slot B's only config. It has an enabled signal with a 38.4 clock and a harmonic
     * config, and, after building, a compound flag, an explicit five-mode table and a
     * MasterCompounder.
     */
    ProbeConfig2 buildModeCConfig(String sessionKey) {
        BaseSettings.SignalConfig radio = new BaseSettings.SignalConfig();
        radio.startX = 100000;
        radio.startY = GainUtil.convert(38.4f);
        radio.enabled = true;
        radio.clockMhz = 38.4f;
        radio.width = 128;
        radio.height = 512;
        radio.gains[0] = 20000000f;
        radio.gains[1] = 10000000f;
        radio.gains[2] = 6666666.5f;
        radio.gains[3] = 4000000f;
        radio.levels[0] = 502;
        radio.levels[1] = 502;
        radio.levels[2] = 502;
        radio.levels[3] = 502;
        radio.scales[0] = 20.0f;
        radio.scales[1] = 40.0f;
        radio.scales[2] = 60.0f;
        radio.scales[3] = 100.0f;
        radio.rate = 40000000;
        radio.delays[0] = 2;
        radio.delays[1] = 4;
        radio.delays[2] = 6;
        radio.delays[3] = 10;
        radio.values = new LookupTableBuilder(5).build();
        BaseSettings.ChannelConfig exposure = new BaseSettings.ChannelConfig();
        exposure.mode = 0;
        exposure.count = 1;
        exposure.harmonicOffCurves[0][0] = 6.0f;
        exposure.harmonicOffCurves[1][0] = 12.0f;
        exposure.harmonicOffCurves[2][0] = 20.0f;
        exposure.harmonicOffCurves[3][0] = 25.0f;
        exposure.secondaryCount = 1;
        exposure.harmonicOnCurves[0][0] = 6.0f;
        exposure.harmonicOnCurves[1][0] = 12.0f;
        exposure.harmonicOnCurves[2][0] = 20.0f;
        exposure.harmonicOnCurves[3][0] = 25.0f;
        exposure.threshold = 7.50f;
        exposure.ratio = 10.00f;
        exposure.selectMode = 3;
        exposure.selectList[0] = 0;
        exposure.selectList[1] = 7;
        exposure.selectList[2] = -7;
        BaseSettings.BandConfig buffer = new BaseSettings.BandConfig();
        buffer.focusStart = 0;
        buffer.rows = 4;
        buffer.points[0] = 6.0f;
        buffer.points[1] = 12.0f;
        buffer.points[2] = 20.0f;
        buffer.points[3] = 25.0f;
        buffer.offsetA = 10;
        buffer.scaleA = 16;
        // Integer division: 512 / 2 gives 256.
        buffer.scaleB = radio.height / 2;
        buffer.scaleC = 16;
        buffer.scaleD = 64;
        buffer.binCount = 4;
        buffer.binTable[0] = 1250;
        buffer.binTable[1] = 1600;
        buffer.binTable[2] = 3200;
        buffer.binTable[3] = 4000;
        buffer.speechLevel = 5.00f;
        buffer.sampleCount = 4;
        buffer.samples[0] = 5.00f;
        buffer.samples[1] = 5.00f;
        buffer.samples[2] = 5.00f;
        // The fourth sample differs from the first three. filterWeights below repeats the same
        // four values.
        buffer.samples[3] = 4.4444447f;
        buffer.stageCount = 16;
        buffer.valueCount = 5;
        buffer.valueList[0] = 0;
        buffer.valueList[1] = 7;
        buffer.valueList[2] = 12;
        buffer.valueList[3] = -7;
        buffer.valueList[4] = -12;
        buffer.rowCount = 4;
        buffer.rowValues[0] = 6.0f;
        buffer.rowValues[1] = 12.0f;
        buffer.rowValues[2] = 20.0f;
        buffer.rowValues[3] = 25.0f;
        // All eight channelRanges entries are written below, matching the count.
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
        buffer.focusDepth = 6.6666665f;
        buffer.filterOrder = 4;
        buffer.filterWeights[0] = 5.00f;
        buffer.filterWeights[1] = 5.00f;
        buffer.filterWeights[2] = 5.00f;
        buffer.filterWeights[3] = 4.4444447f;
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
        colors.baseFreq = 256;
        colors.harmonicFreq = 128;
        colors.step = 32;
        colors.pulseFreq = 128;
        colors.powerStep = 32;
        BaseSettings config = new ProfileBuilder();
        config.signal = radio;
        config.signalEnabled = true;
        config.channel = exposure;
        config.extended = true;
        config.band = buffer;
        config.main = true;
        config.harmonic = colors;
        config.noiseFlag = true;
        ProbeConfig2 probeConfig = config.build(sessionKey);
        // A missing COMPOUND node or visible item is skipped. A visible item of another type makes
        // the cast throw ClassCastException.
        ScanItem compound = (ScanItem) probeConfig.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());
        if (compound != null && compound.resolveVisible() != null)
            ((CompoundScanItem) compound.resolveVisible()).setFlagAndNotify(true);
        FrameProcessor profile = new FrameProcessor();
        ModeTable2 table = new ModeTable2();
        // 256 is a literal that equals colors.baseFreq but won't follow it if that changes. The
        // colour modes use radio.width (128), which happens to equal colorWidth.
        table.addMode(Setting.ScanMode.MODE_B.toString(), radio.height, 256, 0);
        table.addMode(Setting.ScanMode.MODE_BM.toString(), radio.height, 256, 0);
        table.addMode(Setting.ScanMode.MODE_BC.toString(), radio.height, radio.width, 32);
        table.addMode(Setting.ScanMode.MODE_BP.toString(), radio.height, radio.width, 32);
        table.addMode(Setting.ScanMode.MODE_BD.toString(), radio.height, radio.width, 32);
        profile.imageSource = table;
        LinkConfig link = new LinkConfig();
        link.lanes = 2;
        link.channels = 2;
        link.configure(false, -1);
        link.enabled = false;
        profile.spectrumSource = CompounderFactory.create(link);
        profile.colorSource = SignalTransformer.create(link);
        profile.pwSource = new BlockDataBuffer();
        profile.dopplerOverlay = new SettingsPacketBuilder();
        // This is the only Sx6ch builder that passes 1 to AveragingFilter; modes A and B pass 0.
        profile.scanConverter = new AveragingFilter(1);
        MasterCompounder processor = new MasterCompounder();
        float[] delays = new float[4];
        // Computed in double, then stored as float. For example, 770000 / 20000000 gives 0.0385
        // and 770000 / 4000000 gives 0.1925. A zero gain would yield Infinity.
        for (int i = 0; i < 4; i++)
            delays[i] = (float) (770000.0 / radio.gains[i]);
        // bProc is sized from radio.width (128) and bmProc from colors.baseFreq (256). bmProc
        // handles B and BM, and bProc is the default for every other mode.
        MultiBandProcessor bProc = new MultiBandProcessor(radio.width, radio.height, radio.startX, radio.startY, 7.0f, delays, 1.0f);
        MultiBandProcessor bmProc = new MultiBandProcessor(colors.baseFreq, radio.height, radio.startX, radio.startY, 7.0f, delays, 1.0f);
        // The default processor is registered before bmProc is registered for the B and BM modes.
        // Both processors use 1.0f as the last argument.
        processor.registerDefault(bProc);
        processor.register(bmProc, Setting.ScanMode.MODE_B.toString());
        processor.register(bmProc, Setting.ScanMode.MODE_BM.toString());
        profile.processor = processor;
        probeConfig.profile = profile;
        return probeConfig;
    }

    /**
     * Both keys share sessionKey and differ only in the scan-mode suffix. Each config's graph is
     * linked under the same scan-mode label as its key suffix. The configs go into the
     * ChainProcessor and the ProbeNode in the order A, then B.
     */
    ProbeNode buildDualPathNode(String sessionKey) {
        String keyA = sessionKey + "." + ProbeConfig2.ScanMode.DEFAULT;
        String keyB = sessionKey + "." + ProbeConfig2.ScanMode.BUILD_IN_PA;
        ProbeConfig2 configA = buildModeAConfig(keyA);
        ProbeConfig2 configB = buildModeBConfig(keyB);
        NodeGraph pA = configA.config;
        NodeGraph pB = configB.config;
        List<ProbeConfig2> configs = new ArrayList<ProbeConfig2>();
        configs.add(configA);
        configs.add(configB);
        ScanItem session = new ChainProcessor(true, false, configs, false);
        ChainLinker linker = new ChainLinker();
        linker.attach(pA, ProbeConfig2.ScanMode.DEFAULT.toString());
        linker.attach(pB, ProbeConfig2.ScanMode.BUILD_IN_PA.toString());
        session.addObserver(linker);
        NodeGraph pipeline = NodeGraph.fromNodes(session);
        return new ProbeNode(sessionKey, pipeline, configA, configB);
    }

    /**
     * Wraps mode C's single config, keyed with the DEFAULT suffix. Unlike the dual-path node, its
     * ChainProcessor gets false as the first flag.
     */
    ProbeNode buildSinglePathNode(String sessionKey) {
        String key = sessionKey + "." + ProbeConfig2.ScanMode.DEFAULT;
        ProbeConfig2 config = buildModeCConfig(key);
        // This is the config's own graph. The node's graph is the separate chain built below.
        NodeGraph pipeline = config.config;
        List<ProbeConfig2> configs = new ArrayList<ProbeConfig2>();
        configs.add(config);
        ScanItem session = new ChainProcessor(false, false, configs, false);
        ChainLinker linker = new ChainLinker();
        linker.attach(pipeline, ProbeConfig2.ScanMode.DEFAULT.toString());
        session.addObserver(linker);
        NodeGraph chain = NodeGraph.fromNodes(session);
        return new ProbeNode(sessionKey, chain, config);
    }

    // Only type 1 has gain offsets: code 129 maps to +7, code 131 to -7.
    static class PowerLimitTable implements GainFunction {
        /**
         * Unlike TxPowerCurve, this checks the first argument too. For example, gainAt(1, 129)
         * returns 7.0f, but gainAt(2, 129) returns 0.0f.
         */
        @Override public float gainAt(int t, int c) {
            if (t == 1) {
                if (c == 129) return 7.0f;
                if (c == 131) return -7.0f;
            }
            return 0.0f;
        }
    }
}
