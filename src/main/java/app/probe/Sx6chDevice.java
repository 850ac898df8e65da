package app.probe;

import app.probe.AveragingFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Two probes over Wi-Fi. Probe 0 has two amp-variant configs and probe 1 has one.
 */
class Sx6chDevice extends BaseDevice {

    Sx6chDevice(String wifiSsid) {
        // Parsing is the same as the USB device, with a "WXP" prefix. The SSID needs a character
        // after its first space and at least sp + 3 characters, or charAt/substring throws.
        int sp = wifiSsid.indexOf(' ');
        name = ("WXP" + wifiSsid.substring(sp + 3)).toUpperCase();
        model = "SX-6CH";
        letter = (char) wifiSsid.charAt(sp + 1);
        address = wifiSsid;
        String t = ProbeType.PROBE_WIFI + "." + keyPart();
        // Order matters: buildChain() reads index 0 as TRANS_A and index 1 as TRANS_B.
        ProbeNode node0 = buildDualPathNode(t + "." + ChainSlot.TRANS_A.toString());
        ProbeNode node1 = buildSinglePathNode(t + "." + ChainSlot.TRANS_B.toString());
        probes = new ArrayList<ProbeNode>();
        probes.add(node0);
        probes.add(node1);
        pipeline = buildChain();
    }

    /**
     * Each call builds a new top-level graph, but the probe pipelines inside it are the ones held
     * in probes.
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

    @Override public MessageCodec createCodec() {
        return new CodecDefault();
    }

    /**
     * Requires at least two probes. Only the first two are linked, as TRANS_A and TRANS_B.
     */
    public NodeGraph buildChain() {
        ScanItem session = new BeamformerFrontEnd(false, true, probes, 0);
        ChainCollector linker = new ChainCollector();
        session.addObserver(linker);
        ProbeNode p0 = (ProbeNode) probes.get(0);
        ProbeNode p1 = (ProbeNode) probes.get(1);
        NodeGraph pA = p0.pipeline, pB = p1.pipeline;
        linker.add(pA, ChainSlot.TRANS_A.toString());
        linker.add(pB, ChainSlot.TRANS_B.toString());
        LiveSwitch updater = new LiveSwitch(true, true, false);
        return NodeGraph.fromNodes(new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(), BaseDevice.keyOf(address)), updater, session);
    }

    /**
     * Config for the DEFAULT amp variant of probe 0. It has no colour settings, one exposure
     * offset and an inactive two-lane link.
     */
    ProbeConfig2 buildModeAConfig(String sessionKey) {
        ImageConfig.RadioParams radio = new ImageConfig.RadioParams();
        radio.pulseRate = 60;
        radio.sampleRate = 1.0471976f;
        radio.enabled = false;
        radio.height = 128;
        radio.width = 512;
        radio.focusRates[0] = 4444444.5f;
        radio.focusRates[1] = 2500000f;
        radio.focusRates[2] = 1666666.6f;
        radio.focusRates[3] = 1333333.4f;
        radio.pulseCounts[0] = 512;
        radio.pulseCounts[1] = 512;
        radio.pulseCounts[2] = 512;
        radio.pulseCounts[3] = 512;
        radio.depths[0] = 90.0f;
        radio.depths[1] = 160.0f;
        radio.depths[2] = 240.0f;
        radio.depths[3] = 300.0f;
        radio.limit = 40000000;
        radio.divisors[0] = 9;
        radio.divisors[1] = 16;
        radio.divisors[2] = 24;
        radio.divisors[3] = 30;
        radio.lookup = new LookupTableBuilder(5).build();
        ImageConfig.ExposureSettings exposure = new ImageConfig.ExposureSettings();
        exposure.mode = 1;
        exposure.steps = 1;
        exposure.exposureTable[0][0] = 20.0f;
        exposure.exposureTable[1][0] = 60.0f;
        exposure.exposureTable[2][0] = 100.0f;
        exposure.exposureTable[3][0] = 140.0f;
        exposure.levels = 1;
        exposure.limitTable[0][0] = 20.0f;
        exposure.limitTable[1][0] = 60.0f;
        exposure.limitTable[2][0] = 100.0f;
        exposure.limitTable[3][0] = 140.0f;
        exposure.exposureCount = 1;
        exposure.exposureOffsets[0] = 0;
        exposure.minExposure = 3.2f;
        exposure.maxExposure = 5.0f;
        ImageConfig.BufferParams buffer = new ImageConfig.BufferParams();
        buffer.baseIndex = 1;
        buffer.bandCount = 4;
        buffer.bandOffsets[0] = 20.00f;
        buffer.bandOffsets[1] = 60.00f;
        buffer.bandOffsets[2] = 100.00f;
        buffer.bandOffsets[3] = 140.00f;
        buffer.tapCount = 20;
        buffer.sampleBits = 16;
        // Multiplying before dividing keeps the integer result: 512 * 2 / 5 is 1024 / 5, which
        // gives 204. Written as 512 * (2 / 5), it would give 0.
        buffer.lineWidth = radio.width * 2 / 5;
        buffer.bitDepth = 16;
        buffer.outputLevels = 64;
        buffer.stages = 4;
        buffer.centerFreqs[0] = 800;
        buffer.centerFreqs[1] = 1250;
        buffer.centerFreqs[2] = 1600;
        buffer.centerFreqs[3] = 2500;
        buffer.rangeDb = 2.50f;
        buffer.windowSize = 16;
        buffer.kernelSize = 3;
        buffer.phaseOffsets[0] = 0;
        buffer.phaseOffsets[1] = 12;
        buffer.phaseOffsets[2] = -12;
        buffer.phaseCount = 4;
        buffer.thresholds[0] = 20.0f;
        buffer.thresholds[1] = 60.0f;
        buffer.thresholds[2] = 100.0f;
        buffer.thresholds[3] = 140.0f;
        buffer.filterOrder = 4;
        buffer.frequencies[0] = 1250;
        buffer.frequencies[1] = 1600;
        buffer.frequencies[2] = 2000;
        buffer.frequencies[3] = 2500;
        buffer.ringSize = 8;
        buffer.maxGain = 2.50f;
        buffer.stepCount = 3;
        buffer.stepOffsets[0] = 0;
        buffer.stepOffsets[1] = 12;
        buffer.stepOffsets[2] = -12;
        buffer.mixCount = 3;
        buffer.masks[0] = 255;
        buffer.masks[1] = 128;
        buffer.masks[2] = 64;
        buffer.useAveraging = true;
        buffer.useSmoothing = true;
        ImageConfig config = new ImageConfig();
        config.radio = radio;
        config.radioEnabled = true;
        config.exposure = exposure;
        config.exposureEnabled = true;
        config.buffer = buffer;
        config.bufferEnabled = true;
        ProbeConfig2 probeConfig = config.buildNamed(sessionKey);
        FrameProcessor profile = new FrameProcessor();
        // One table built from width and height for all modes, unlike the per-mode tables in mode
        // C.
        profile.imageSource = ModeTable2.create(radio.width, radio.height, 32);
        LinkConfig link = new LinkConfig();
        link.ports = 2;
        link.lanes = 2;
        link.configure(false, -1);
        // active is assigned after configure(), so it ends up false whatever configure() left
        // there.
        link.active = false;
        profile.spectrumSource = CompounderFactory.create(link);
        profile.colorSource = SignalTransformer.create(link);
        profile.pwSource = new BlockDataBuffer();
        profile.dopplerOverlay = new SettingsPacketBuilder();
        profile.scanConverter = new AveragingFilter(0);
        probeConfig.profile = profile;
        return probeConfig;
    }

    /**
     * Config for the BUILD_IN_PA variant of probe 0. It differs from mode A in its focus rates,
     * depths, single step offset and an active three-lane link.
     */
    ProbeConfig2 buildModeBConfig(String sessionKey) {
        ImageConfig.RadioParams radio = new ImageConfig.RadioParams();
        radio.pulseRate = 0;
        radio.sampleRate = 1.3962634f;
        radio.enabled = false;
        radio.height = 128;
        radio.width = 512;
        radio.focusRates[0] = 4444444.5f;
        radio.focusRates[1] = 3076923.0f;
        radio.focusRates[2] = 2500000f;
        radio.focusRates[3] = 2000000f;
        radio.pulseCounts[0] = 512;
        radio.pulseCounts[1] = 512;
        radio.pulseCounts[2] = 512;
        radio.pulseCounts[3] = 512;
        radio.depths[0] = 90.0f;
        radio.depths[1] = 130.0f;
        radio.depths[2] = 160.0f;
        radio.depths[3] = 200.0f;
        radio.limit = 40000000;
        radio.divisors[0] = 9;
        radio.divisors[1] = 13;
        radio.divisors[2] = 16;
        radio.divisors[3] = 20;
        radio.lookup = new LookupTableBuilder(5).build();
        ImageConfig.ExposureSettings exposure = new ImageConfig.ExposureSettings();
        exposure.mode = 1;
        exposure.steps = 1;
        exposure.exposureTable[0][0] = 50.0f;
        exposure.exposureTable[1][0] = 50.0f;
        exposure.exposureTable[2][0] = 80.0f;
        exposure.exposureTable[3][0] = 80.0f;
        exposure.levels = 1;
        exposure.limitTable[0][0] = 50.0f;
        exposure.limitTable[1][0] = 50.0f;
        exposure.limitTable[2][0] = 80.0f;
        exposure.limitTable[3][0] = 80.0f;
        exposure.exposureCount = 3;
        exposure.exposureOffsets[0] = 0;
        exposure.exposureOffsets[1] = -7;
        exposure.exposureOffsets[2] = 7;
        exposure.minExposure = 3.2f;
        exposure.maxExposure = 4.0f;
        ImageConfig.BufferParams buffer = new ImageConfig.BufferParams();
        buffer.baseIndex = 1;
        buffer.bandCount = 4;
        buffer.bandOffsets[0] = 50.00f;
        buffer.bandOffsets[1] = 50.00f;
        buffer.bandOffsets[2] = 80.00f;
        buffer.bandOffsets[3] = 80.00f;
        buffer.tapCount = 20;
        buffer.sampleBits = 16;
        // Same derivation as mode A: 512 * 2 / 5 gives 204.
        buffer.lineWidth = radio.width * 2 / 5;
        buffer.bitDepth = 16;
        buffer.outputLevels = 64;
        buffer.stages = 4;
        buffer.centerFreqs[0] = 1600;
        buffer.centerFreqs[1] = 2000;
        buffer.centerFreqs[2] = 3200;
        buffer.centerFreqs[3] = 4000;
        buffer.rangeDb = 2.50f;
        buffer.windowSize = 16;
        // Only one phase offset and one step offset are set here, while phaseCount is still 4.
        buffer.kernelSize = 1;
        buffer.phaseOffsets[0] = 0;
        buffer.phaseCount = 4;
        buffer.thresholds[0] = 50.0f;
        buffer.thresholds[1] = 50.0f;
        buffer.thresholds[2] = 80.0f;
        buffer.thresholds[3] = 80.0f;
        buffer.filterOrder = 4;
        buffer.frequencies[0] = 1600;
        buffer.frequencies[1] = 2500;
        buffer.frequencies[2] = 3200;
        buffer.frequencies[3] = 4000;
        buffer.ringSize = 8;
        buffer.maxGain = 2.50f;
        buffer.stepCount = 1;
        buffer.stepOffsets[0] = 0;
        buffer.mixCount = 3;
        buffer.masks[0] = 255;
        buffer.masks[1] = 128;
        buffer.masks[2] = 64;
        buffer.useAveraging = true;
        buffer.useSmoothing = true;
        ImageConfig config = new ImageConfig();
        config.radio = radio;
        config.radioEnabled = true;
        config.exposure = exposure;
        config.exposureEnabled = true;
        config.buffer = buffer;
        config.bufferEnabled = true;
        ProbeConfig2 probeConfig = config.buildNamed(sessionKey);
        FrameProcessor profile = new FrameProcessor();
        profile.imageSource = ModeTable2.create(radio.width, radio.height, 32);
        LinkConfig link = new LinkConfig();
        link.ports = 2;
        link.lanes = 3;
        // Keep this order: configure() runs with mode already set to 1, and active is forced to
        // true after it.
        link.mode = 1;
        link.configure(true, 24);
        link.active = true;
        profile.spectrumSource = CompounderFactory.create(link);
        profile.colorSource = SignalTransformer.create(link);
        profile.pwSource = new BlockDataBuffer();
        profile.dopplerOverlay = new SettingsPacketBuilder();
        profile.scanConverter = new AveragingFilter(0);
        probeConfig.profile = profile;
        return probeConfig;
    }

    /**
     * Config for probe 1. This is the only Wi-Fi config with colour settings, compound and
     * per-mode processors.
     */
    ProbeConfig2 buildModeCConfig(String sessionKey) {
        ImageConfig.RadioParams radio = new ImageConfig.RadioParams();
        radio.pulseRate = 100000;
        radio.sampleRate = GainUtil.rateFor(38.4f);
        radio.enabled = true;
        radio.clockMhz = 38.4f;
        radio.height = 128;
        radio.width = 512;
        radio.focusRates[0] = 20000000f;
        radio.focusRates[1] = 10000000f;
        radio.focusRates[2] = 6666666.5f;
        radio.focusRates[3] = 4000000f;
        radio.pulseCounts[0] = 502;
        radio.pulseCounts[1] = 502;
        radio.pulseCounts[2] = 502;
        radio.pulseCounts[3] = 502;
        radio.depths[0] = 20.0f;
        radio.depths[1] = 40.0f;
        radio.depths[2] = 60.0f;
        radio.depths[3] = 100.0f;
        radio.limit = 40000000;
        radio.divisors[0] = 2;
        radio.divisors[1] = 4;
        radio.divisors[2] = 6;
        radio.divisors[3] = 10;
        radio.lookup = new LookupTableBuilder(5).build();
        ImageConfig.ExposureSettings exposure = new ImageConfig.ExposureSettings();
        exposure.mode = 0;
        exposure.steps = 1;
        exposure.exposureTable[0][0] = 6.0f;
        exposure.exposureTable[1][0] = 12.0f;
        exposure.exposureTable[2][0] = 20.0f;
        exposure.exposureTable[3][0] = 25.0f;
        exposure.levels = 1;
        exposure.limitTable[0][0] = 6.0f;
        exposure.limitTable[1][0] = 12.0f;
        exposure.limitTable[2][0] = 20.0f;
        exposure.limitTable[3][0] = 25.0f;
        exposure.minExposure = 7.50f;
        exposure.maxExposure = 10.00f;
        exposure.exposureCount = 3;
        exposure.exposureOffsets[0] = 0;
        exposure.exposureOffsets[1] = 7;
        exposure.exposureOffsets[2] = -7;
        ImageConfig.BufferParams buffer = new ImageConfig.BufferParams();
        buffer.baseIndex = 0;
        buffer.bandCount = 4;
        buffer.bandOffsets[0] = 6.0f;
        buffer.bandOffsets[1] = 12.0f;
        buffer.bandOffsets[2] = 20.0f;
        buffer.bandOffsets[3] = 25.0f;
        buffer.tapCount = 10;
        buffer.sampleBits = 16;
        // Derived from the radio width, so 512 / 2 gives 256.
        buffer.lineWidth = radio.width / 2;
        buffer.bitDepth = 16;
        buffer.outputLevels = 64;
        buffer.stages = 4;
        buffer.centerFreqs[0] = 1250;
        buffer.centerFreqs[1] = 1600;
        buffer.centerFreqs[2] = 3200;
        buffer.centerFreqs[3] = 4000;
        buffer.rangeDb = 5.00f;
        buffer.slots = 4;
        buffer.attenuations[0] = 5.00f;
        buffer.attenuations[1] = 5.00f;
        buffer.attenuations[2] = 5.00f;
        buffer.attenuations[3] = 4.4444447f;
        buffer.windowSize = 16;
        buffer.kernelSize = 5;
        buffer.phaseOffsets[0] = 0;
        buffer.phaseOffsets[1] = 7;
        buffer.phaseOffsets[2] = 12;
        buffer.phaseOffsets[3] = -7;
        buffer.phaseOffsets[4] = -12;
        buffer.phaseCount = 4;
        buffer.thresholds[0] = 6.0f;
        buffer.thresholds[1] = 12.0f;
        buffer.thresholds[2] = 20.0f;
        buffer.thresholds[3] = 25.0f;
        buffer.filterOrder = 8;
        buffer.frequencies[0] = 1250;
        buffer.frequencies[1] = 2000;
        buffer.frequencies[2] = 3200;
        buffer.frequencies[3] = 4000;
        buffer.frequencies[4] = 2500;
        buffer.frequencies[5] = 4000;
        buffer.frequencies[6] = 6400;
        buffer.frequencies[7] = 8000;
        buffer.ringSize = 8;
        buffer.maxGain = 6.6666665f;
        buffer.shift = 4;
        buffer.weights[0] = 5.00f;
        buffer.weights[1] = 5.00f;
        buffer.weights[2] = 5.00f;
        buffer.weights[3] = 4.4444447f;
        buffer.stepCount = 5;
        buffer.stepOffsets[0] = 0;
        buffer.stepOffsets[1] = 7;
        buffer.stepOffsets[2] = 12;
        buffer.stepOffsets[3] = -7;
        buffer.stepOffsets[4] = -12;
        buffer.mixCount = 3;
        buffer.masks[0] = 255;
        buffer.masks[1] = 128;
        buffer.masks[2] = 64;
        buffer.useAveraging = true;
        buffer.useSmoothing = true;
        ImageConfig.ColorSettings colors = new ImageConfig.ColorSettings();
        colors.bWidth = 256;
        colors.colorWidth = 128;
        colors.colorStep = 32;
        colors.powerWidth = 128;
        colors.powerStep = 32;
        ImageConfig config = new ImageConfig();
        config.radio = radio;
        config.radioEnabled = true;
        config.exposure = exposure;
        config.exposureEnabled = true;
        config.buffer = buffer;
        config.bufferEnabled = true;
        config.colors = colors;
        config.colorsEnabled = true;
        ProbeConfig2 probeConfig = config.buildNamed(sessionKey);
        // If the compound node is missing, or resolves to nothing visible, the flag is silently
        // left unset. A visible node that is not a CompoundScanItem throws ClassCastException.
        ScanItem compound = (ScanItem) probeConfig.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());
        if (compound != null && compound.resolveVisible() != null)
            ((CompoundScanItem) compound.resolveVisible()).setFlagAndNotify(true);
        FrameProcessor profile = new FrameProcessor();
        ModeTable2 table = new ModeTable2();
        // 256 is a literal that equals colors.bWidth but won't follow it if that changes. The
        // colour modes use radio.height (128), which happens to equal colorWidth.
        table.add(Setting.ScanMode.MODE_B.toString(), radio.width, 256, 0);
        table.add(Setting.ScanMode.MODE_BM.toString(), radio.width, 256, 0);
        table.add(Setting.ScanMode.MODE_BC.toString(), radio.width, radio.height, 32);
        table.add(Setting.ScanMode.MODE_BP.toString(), radio.width, radio.height, 32);
        table.add(Setting.ScanMode.MODE_BD.toString(), radio.width, radio.height, 32);
        profile.imageSource = table;
        LinkConfig link = new LinkConfig();
        link.ports = 2;
        link.lanes = 2;
        link.configure(false, -1);
        // active is assigned after configure(), so it ends up false whatever configure() left
        // there.
        link.active = false;
        profile.spectrumSource = CompounderFactory.create(link);
        profile.colorSource = SignalTransformer.create(link);
        profile.pwSource = new BlockDataBuffer();
        profile.dopplerOverlay = new SettingsPacketBuilder();
        profile.scanConverter = new AveragingFilter(1);
        MasterCompounder processor = new MasterCompounder();
        // One delay per focus rate. For example, 770000 / 20000000 is 0.0385, and 770000 / 4000000
        // is 0.1925.
        float[] delays = new float[4];
        for (int i = 0; i < 4; i++)
            delays[i] = (float) (770000.0 / radio.focusRates[i]);
        // bProc is sized from radio.height (128) and bmProc from colors.bWidth (256). bmProc
        // handles B and BM, and bProc is the default for every other mode.
        MultiBandProcessor bProc = new MultiBandProcessor(radio.height, radio.width, radio.pulseRate, radio.sampleRate, 7.0f, delays, 1.0f);
        MultiBandProcessor bmProc = new MultiBandProcessor(colors.bWidth, radio.width, radio.pulseRate, radio.sampleRate, 7.0f, delays, 1.0f);
        processor.registerDefault(bProc);
        processor.register(bmProc, Setting.ScanMode.MODE_B.toString());
        processor.register(bmProc, Setting.ScanMode.MODE_BM.toString());
        profile.processor = processor;
        probeConfig.profile = profile;
        return probeConfig;
    }

    /**
     * Each key suffix matches its link role: mode A goes under DEFAULT and mode B under
     * BUILD_IN_PA. Change both together.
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
        linker.link(pA, ProbeConfig2.ScanMode.DEFAULT.toString());
        linker.link(pB, ProbeConfig2.ScanMode.BUILD_IN_PA.toString());
        session.addObserver(linker);
        NodeGraph pipeline = NodeGraph.fromNodes(session);
        // configA is passed before configB, the same order as in the configs list.
        return new ProbeNode(sessionKey, pipeline, configA, configB);
    }

    /**
     * One DEFAULT-variant config. Unlike the other probe nodes, its ChainProcessor gets false as
     * its first argument.
     */
    ProbeNode buildSinglePathNode(String sessionKey) {
        String key = sessionKey + "." + ProbeConfig2.ScanMode.DEFAULT;
        ProbeConfig2 config = buildModeCConfig(key);
        NodeGraph pipeline = config.config;
        List<ProbeConfig2> configs = new ArrayList<ProbeConfig2>();
        configs.add(config);
        ScanItem session = new ChainProcessor(false, false, configs, false);
        ChainLinker linker = new ChainLinker();
        linker.link(pipeline, ProbeConfig2.ScanMode.DEFAULT.toString());
        session.addObserver(linker);
        NodeGraph chain = NodeGraph.fromNodes(session);
        return new ProbeNode(sessionKey, chain, config);
    }

    // Only type 1 has gain offsets: code 129 maps to +7, code 131 to -7.
    static class PowerLimitTable implements GainFunction {
        /**
         * Only t == 1 gives an offset. Every other type returns 0, whatever the code.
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
