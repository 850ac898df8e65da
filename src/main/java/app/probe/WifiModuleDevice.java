package app.probe;

import java.util.ArrayList;
import java.util.List;

/**
 * Probe with two transducer profiles. A switches between a low-range and a high-range config, and
 * B runs one steered compound config. buildPipeline reads index 0 of profiles as A and index 1 as
 * B.
 */
class WifiModuleDevice extends BaseDevice {
    @Override
    public ListController createTask(MessageCodec codec) {
        // Each call runs buildPipeline again, so the task gets new front-end, collector and switch
        // nodes. The profile graphs it links are the same objects held in profiles.
        UltrasoundDevice task = new UltrasoundDevice(codec);
        task.setSettingsManager(ItemRegistry.forPipeline(buildPipeline()));
        ConfigHolder params = ProfileFactory.create();
        // Replaces the profile's gain function with the fixed table in GainCurve.
        params.gainFunction = new GainCurve();
        task.setDataPipe(params);
        task.owner = this;
        return task;
    }

    @Override
    public MessageCodec createParams() {
        return new CodecDefault();
    }

    /**
     * Needs profiles to hold two ProbeNode entries and rawId to be set, so the constructor calls
     * it only after both are assigned.
     */
    public NodeGraph buildPipeline() {
        ScanItem proc = new BeamformerFrontEnd(false, true, profiles, 0);
        ChainCollector sink = new ChainCollector();
        proc.addObserver(sink);
        NodeGraph graphA = ((ProbeNode) profiles.get(0)).graph;
        NodeGraph graphB = ((ProbeNode) profiles.get(1)).graph;
        // These labels tie graph A and graph B to their chain kinds. Reordering profiles changes
        // which graph each label reaches.
        sink.add(graphA, ChainSlot.TRANS_A.toString());
        sink.add(graphB, ChainSlot.TRANS_B.toString());
        // Enabled, interactive and starting off. Because it is interactive, isReady follows setOn
        // rather than the default state.
        LiveSwitch liveSwitch = new LiveSwitch(true, true, false);
        // Node order is channel set, then live switch, then beamformer front end.
        return NodeGraph.fromNodes(new ScanItem[]{new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(), BaseDevice.extractId(rawId)), liveSwitch, proc});
    }

    /**
     * Only fd 1 gives a non-zero gain. The low four bits of code pick the gear: code 0x13 gives
     * gear 3 and returns -7, and gear 1 returns +7.
     */
    static class GainCurve implements GainFunction {
        @Override
        public float gainAt(int fd, int code) {
            int gear = code & 15;
            if (fd == 1) {
                if (gear == 1) {
                    return 7.0F;
                }
                if (gear == 3) {
                    return -7.0F;
                }
            }
            return 0.0F;
        }
    }

    /**
     * devId is parsed around its first space. The char right after the space is typeCode, and the
     * text from three chars after it is the model suffix: "X YZ123" gives typeCode 'Y' and
     * modelCode "UXH123". With no space idx is -1, so parsing starts at the head of the string. A
     * string too short for these offsets throws StringIndexOutOfBoundsException.
     */
    WifiModuleDevice(String devId) {
        int idx = devId.indexOf(" ");
        String modelPart = devId.substring(idx + 3);
        this.modelCode = ("UXH" + modelPart).toUpperCase();
        this.modelName = "UX-8H";
        this.typeCode = devId.charAt(idx + 1);
        this.rawId = devId;
        String keyA = ProbeType.PROBE_WIFI.toString() + "." + getVersionTag() + "." + ChainSlot.TRANS_A.toString();
        String keyB = ProbeType.PROBE_WIFI.toString() + "." + getVersionTag() + "." + ChainSlot.TRANS_B.toString();
        ProbeNode profileA = buildDualPathProfile(keyA);
        // A gets both range configs, and B gets the single compound config.
        ProbeNode profileB = buildSinglePathProfile(keyB);
        this.profiles = new ArrayList();
        this.profiles.add(profileA);
        this.profiles.add(profileB);
        // Must stay last, because buildPipeline reads profiles and rawId.
        this.pipeline = buildPipeline();
    }

    /**
     * Four depth presets. Index i lines up across clockRates, sampleCounts, depths and
     * lineDivisors, so change all four arrays together.
     */
    ProbeConfig2 buildLowRangeProfile(String key) {
        ImageConfig.RadioParams radio = new ImageConfig.RadioParams();
        radio.angle = 60.0f;
        radio.angleRad = 0.78365284f;
        radio.steered = false;
        radio.lineCount = 96;
        radio.sampleCount = 512;
        // Each rate is clockHz / lineDivisors[i]: 40e6 / 9 = 4444444.4 and 40e6 / 31 = 1290322.6.
        // If a divisor changes, its rate must change with it.
        radio.clockRates[0] = 4444444.5f;
        radio.clockRates[1] = 2500000.0f;
        radio.clockRates[2] = 1666666.6f;
        radio.clockRates[3] = 1290322.6f;
        radio.sampleCounts[0] = 512;
        radio.sampleCounts[1] = 512;
        radio.sampleCounts[2] = 512;
        radio.sampleCounts[3] = 512;
        radio.depths[0] = 90.0f;
        radio.depths[1] = 160.0f;
        radio.depths[2] = 240.0f;
        radio.depths[3] = 305.0f;
        radio.clockHz = 40000000.0f;
        radio.lineDivisors[0] = 9;
        radio.lineDivisors[1] = 16;
        radio.lineDivisors[2] = 24;
        radio.lineDivisors[3] = 31;
        radio.lookup = new LookupTableBuilder(5).build();
        ImageConfig.ExposureSettings exposure = new ImageConfig.ExposureSettings();
        exposure.frameMode = 1;
        exposure.colorMode = 1;
        exposure.thresholds[0][0] = 40.0f;
        exposure.thresholds[1][0] = 60.0f;
        exposure.thresholds[2][0] = 80.0f;
        exposure.thresholds[3][0] = 100.0f;
        exposure.thresholdMode = 1;
        exposure.limits[0][0] = 40.0f;
        exposure.limits[1][0] = 60.0f;
        exposure.limits[2][0] = 80.0f;
        exposure.limits[3][0] = 100.0f;
        // Matches the single filled entry in offsets.
        exposure.steps = 1;
        exposure.offsets[0] = 0;
        exposure.minFactor = 3.2f;
        exposure.maxFactor = 4.0f;
        ImageConfig.BufferParams buffer = new ImageConfig.BufferParams();
        buffer.mode = 1;
        buffer.count = 4;
        buffer.gainLevels[0] = 20.0f;
        buffer.gainLevels[1] = 60.0f;
        buffer.gainLevels[2] = 80.0f;
        buffer.gainLevels[3] = 100.0f;
        buffer.depth = 20;
        buffer.bandWidth = 16;
        // Integer division: 512 * 2 / 5 = 204.
        buffer.window = (radio.sampleCount * 2) / 5;
        buffer.taps = 16;
        buffer.span = 48;
        buffer.stages = 4;
        buffer.frequencies[0] = 1250;
        buffer.frequencies[1] = 1600;
        buffer.frequencies[2] = 2500;
        buffer.frequencies[3] = 3200;
        buffer.ratio = 2.5f;
        buffer.blockSize = 16;
        buffer.passes = 1;
        buffer.shifts[0] = 0;
        buffer.order = 4;
        buffer.levelValues[0] = 20.0f;
        buffer.levelValues[1] = 40.0f;
        buffer.levelValues[2] = 80.0f;
        buffer.levelValues[3] = 100.0f;
        buffer.levelCount = 4;
        buffer.rates[0] = 1250;
        buffer.rates[1] = 1600;
        buffer.rates[2] = 2000;
        buffer.rates[3] = 2500;
        buffer.decimation = 8;
        buffer.scale = 2.5f;
        buffer.channelCount = 1;
        buffer.phaseShifts[0] = 0;
        buffer.mixMode = 3;
        buffer.weights[0] = 255;
        buffer.weights[1] = 128;
        buffer.weights[2] = 64;
        buffer.smooth = true;
        buffer.invert = false;
        ImageConfig config = new ImageConfig();
        config.radio = radio;
        config.hasRadio = true;
        config.exposure = exposure;
        config.hasExposure = true;
        config.buffer = buffer;
        config.hasBuffer = true;
        ProbeConfig2 result = config.build(key);
        FrameProcessor fp = new FrameProcessor();
        fp.imageSource = ModeTable2.create(radio.sampleCount, radio.lineCount, 32);
        LinkConfig lc = new LinkConfig();
        lc.bufferCount = 2;
        lc.mode = 2;
        lc.configure(false, -1);
        // Assigned after configure, so this value stands whatever configure left in enabled.
        lc.enabled = false;
        fp.spectrumSource = CompounderFactory.create(lc);
        fp.colorSource = SignalTransformer.create(lc);
        fp.pwSource = new BlockDataBuffer();
        fp.dopplerOverlay = new SettingsPacketBuilder();
        fp.scanConverter = new Buffers.AveragingFilter(1);
        result.profile = fp;
        return result;
    }

    /**
     * Same layout as the low-range profile, with 128 lines and shallower depths. The rates again
     * follow 40e6 / lineDivisors, e.g. 40e6 / 12 = 3333333.3.
     */
    ProbeConfig2 buildHighRangeProfile(String key) {
        ImageConfig.RadioParams radio = new ImageConfig.RadioParams();
        radio.angle = 0.0f;
        radio.angleRad = 1.3962634f;
        radio.steered = false;
        radio.lineCount = 128;
        radio.sampleCount = 512;
        radio.clockRates[0] = 4444444.5f;
        radio.clockRates[1] = 3333333.2f;
        radio.clockRates[2] = 2500000.0f;
        radio.clockRates[3] = 2000000.0f;
        radio.sampleCounts[0] = 512;
        radio.sampleCounts[1] = 512;
        radio.sampleCounts[2] = 512;
        radio.sampleCounts[3] = 512;
        radio.depths[0] = 90.0f;
        radio.depths[1] = 120.0f;
        radio.depths[2] = 160.0f;
        radio.depths[3] = 200.0f;
        radio.clockHz = 40000000.0f;
        radio.lineDivisors[0] = 9;
        radio.lineDivisors[1] = 12;
        radio.lineDivisors[2] = 16;
        radio.lineDivisors[3] = 20;
        radio.lookup = new LookupTableBuilder(5).build();
        ImageConfig.ExposureSettings exposure = new ImageConfig.ExposureSettings();
        exposure.frameMode = 1;
        exposure.colorMode = 1;
        exposure.thresholds[0][0] = 50.0f;
        exposure.thresholds[1][0] = 50.0f;
        exposure.thresholds[2][0] = 80.0f;
        exposure.thresholds[3][0] = 80.0f;
        exposure.thresholdMode = 1;
        exposure.limits[0][0] = 50.0f;
        exposure.limits[1][0] = 50.0f;
        exposure.limits[2][0] = 80.0f;
        exposure.limits[3][0] = 80.0f;
        exposure.steps = 1;
        exposure.offsets[0] = 0;
        exposure.minFactor = 3.6f;
        exposure.maxFactor = 4.0f;
        ImageConfig.BufferParams buffer = new ImageConfig.BufferParams();
        buffer.mode = 1;
        buffer.count = 4;
        buffer.gainLevels[0] = 50.0f;
        buffer.gainLevels[1] = 50.0f;
        buffer.gainLevels[2] = 80.0f;
        buffer.gainLevels[3] = 80.0f;
        buffer.depth = 20;
        buffer.bandWidth = 16;
        buffer.window = (radio.sampleCount * 2) / 5;
        buffer.taps = 16;
        buffer.span = 48;
        buffer.stages = 4;
        buffer.frequencies[0] = 2000;
        buffer.frequencies[1] = 2500;
        buffer.frequencies[2] = 4000;
        buffer.frequencies[3] = 5000;
        buffer.ratio = 2.5f;
        buffer.blockSize = 16;
        buffer.passes = 1;
        buffer.shifts[0] = 0;
        buffer.order = 4;
        buffer.levelValues[0] = 50.0f;
        buffer.levelValues[1] = 50.0f;
        buffer.levelValues[2] = 80.0f;
        buffer.levelValues[3] = 80.0f;
        buffer.levelCount = 4;
        buffer.rates[0] = 2000;
        buffer.rates[1] = 2500;
        buffer.rates[2] = 3200;
        buffer.rates[3] = 4000;
        buffer.decimation = 8;
        buffer.scale = 2.5f;
        buffer.channelCount = 1;
        buffer.phaseShifts[0] = 0;
        buffer.mixMode = 3;
        buffer.weights[0] = 255;
        buffer.weights[1] = 128;
        buffer.weights[2] = 64;
        buffer.smooth = true;
        buffer.invert = false;
        ImageConfig config = new ImageConfig();
        config.radio = radio;
        config.hasRadio = true;
        config.exposure = exposure;
        config.hasExposure = true;
        config.buffer = buffer;
        config.hasBuffer = true;
        ProbeConfig2 result = config.build(key);
        FrameProcessor fp = new FrameProcessor();
        fp.imageSource = ModeTable2.create(radio.sampleCount, radio.lineCount, 32);
        LinkConfig lc = new LinkConfig();
        lc.bufferCount = 2;
        lc.mode = 3;
        lc.depthSel = 1;
        lc.configure(true, 48);
        // Assigned after configure, as in the low-range profile, so this value is the one kept.
        lc.enabled = true;
        fp.spectrumSource = CompounderFactory.create(lc);
        fp.colorSource = SignalTransformer.create(lc);
        fp.pwSource = new BlockDataBuffer();
        fp.dopplerOverlay = new SettingsPacketBuilder();
        fp.scanConverter = new Buffers.AveragingFilter(0);
        result.profile = fp;
        return result;
    }

    /**
     * Steered profile with five compounding passes. shifts and phaseShifts each hold five entries
     * to match passes and channelCount.
     */
    ProbeConfig2 buildCompoundProfile(String key) {
        ImageConfig.RadioParams radio = new ImageConfig.RadioParams();
        radio.angle = 100000.0f;
        radio.angleRad = GainUtil.computeFactor(31.68f);
        radio.steered = true;
        radio.focusDepth = 31.68f;
        radio.lineCount = 192;
        radio.sampleCount = 512;
        // The rates still follow clockHz / lineDivisors: 40e6 / 2 = 2e7 and 40e6 / 6 = 6666666.7.
        radio.clockRates[0] = 2.0E7f;
        radio.clockRates[1] = 1.0E7f;
        radio.clockRates[2] = 6666666.5f;
        radio.clockRates[3] = 4000000.0f;
        radio.sampleCounts[0] = 502;
        radio.sampleCounts[1] = 502;
        radio.sampleCounts[2] = 502;
        radio.sampleCounts[3] = 502;
        radio.depths[0] = 20.0f;
        radio.depths[1] = 40.0f;
        radio.depths[2] = 60.0f;
        radio.depths[3] = 100.0f;
        radio.clockHz = 40000000.0f;
        radio.lineDivisors[0] = 2;
        radio.lineDivisors[1] = 4;
        radio.lineDivisors[2] = 6;
        radio.lineDivisors[3] = 10;
        radio.lookup = new LookupTableBuilder(5).build();
        ImageConfig.ExposureSettings exposure = new ImageConfig.ExposureSettings();
        exposure.frameMode = 0;
        exposure.colorMode = 1;
        exposure.thresholds[0][0] = 6.0f;
        exposure.thresholds[1][0] = 10.0f;
        exposure.thresholds[2][0] = 20.0f;
        exposure.thresholds[3][0] = 30.0f;
        exposure.thresholdMode = 2;
        exposure.limits[0][0] = 6.0f;
        exposure.limits[1][0] = 10.0f;
        exposure.limits[2][0] = 20.0f;
        exposure.limits[3][0] = 30.0f;
        exposure.minFactor = 7.5f;
        exposure.maxFactor = 10.0f;
        // Three steps, matching the three offsets filled below.
        exposure.steps = 3;
        exposure.offsets[0] = 0;
        exposure.offsets[1] = 7;
        exposure.offsets[2] = -7;
        ImageConfig.BufferParams buffer = new ImageConfig.BufferParams();
        buffer.mode = 0;
        buffer.count = 4;
        buffer.gainLevels[0] = 10.0f;
        buffer.gainLevels[1] = 15.0f;
        buffer.gainLevels[2] = 25.0f;
        buffer.gainLevels[3] = 35.0f;
        buffer.depth = 10;
        buffer.bandWidth = 16;
        // 512 / 2 = 256.
        buffer.window = radio.sampleCount / 2;
        buffer.taps = 16;
        buffer.span = 64;
        buffer.stages = 4;
        buffer.frequencies[0] = 1250;
        buffer.frequencies[1] = 2000;
        buffer.frequencies[2] = 3200;
        buffer.frequencies[3] = 4000;
        buffer.ratio = 5.0f;
        buffer.blockSize = 16;
        buffer.passes = 5;
        buffer.shifts[0] = 0;
        buffer.shifts[1] = 7;
        buffer.shifts[2] = 12;
        buffer.shifts[3] = -7;
        buffer.shifts[4] = -12;
        buffer.order = 4;
        buffer.levelValues[0] = 10.0f;
        buffer.levelValues[1] = 15.0f;
        buffer.levelValues[2] = 25.0f;
        buffer.levelValues[3] = 35.0f;
        buffer.levelCount = 8;
        buffer.rates[0] = 1250;
        buffer.rates[1] = 2000;
        buffer.rates[2] = 3200;
        buffer.rates[3] = 4000;
        // The upper four rates are double the lower four (1250 to 2500, 4000 to 8000). levelCount
        // 8 covers all eight entries.
        buffer.rates[4] = 2500;
        buffer.rates[5] = 4000;
        buffer.rates[6] = 6400;
        buffer.rates[7] = 8000;
        buffer.decimation = 8;
        buffer.scale = 5.0f;
        buffer.channelCount = 5;
        buffer.phaseShifts[0] = 0;
        buffer.phaseShifts[1] = 7;
        buffer.phaseShifts[2] = 12;
        buffer.phaseShifts[3] = -7;
        buffer.phaseShifts[4] = -12;
        buffer.mixMode = 3;
        buffer.weights[0] = 255;
        buffer.weights[1] = 128;
        buffer.weights[2] = 64;
        buffer.smooth = true;
        buffer.invert = true;
        ImageConfig config = new ImageConfig();
        config.radio = radio;
        config.hasRadio = true;
        config.exposure = exposure;
        config.hasExposure = true;
        config.buffer = buffer;
        config.hasBuffer = true;
        ProbeConfig2 result = config.build(key);
        // The compound node may be absent from the built graph. If it or its visible item is
        // missing, the flag is simply left unset.
        ScanItem compoundItem = (ScanItem) result.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());
        if (compoundItem != null && compoundItem.resolveVisible() != null) {
            ((CompoundScanItem) compoundItem.resolveVisible()).setFlagAndNotify(true);
        }
        FrameProcessor fp = new FrameProcessor();
        fp.imageSource = ModeTable2.create(radio.sampleCount, radio.lineCount, 32);
        // There is no configure call here, so apart from mode, lc keeps its defaults.
        LinkConfig lc = new LinkConfig();
        lc.mode = 2;
        fp.spectrumSource = CompounderFactory.create(lc);
        fp.colorSource = SignalTransformer.create(lc);
        fp.pwSource = new BlockDataBuffer();
        fp.dopplerOverlay = new SettingsPacketBuilder();
        fp.scanConverter = new Buffers.AveragingFilter(0);
        MasterCompounder comp = new MasterCompounder();
        float[] freqMults = new float[4];
        // Must run after clockRates is filled. Example: 770000 / 2e7 = 0.0385 and 770000 / 4e6 =
        // 0.1925.
        for (int i = 0; i < 4; i++) {
            freqMults[i] = (float) (770000.0 / radio.clockRates[i]);
        }
        // Registered as the default, so every setting key resolves to this processor.
        comp.registerDefault(new MultiBandProcessor(radio.lineCount, radio.sampleCount, radio.angle, radio.angleRad, 7.0f, freqMults, 1.0f));
        fp.processor = comp;
        result.profile = fp;
        return result;
    }

    /**
     * The list order and the link roles pair config1 with DEFAULT and config2 with BUILD_IN_PA.
     */
    ProbeNode buildDualPathProfile(String key) {
        String mode1 = key + "." + ProbeConfig2.ScanMode.DEFAULT.toString();
        String mode2 = key + "." + ProbeConfig2.ScanMode.BUILD_IN_PA.toString();
        ProbeConfig2 config1 = buildLowRangeProfile(mode1);
        ProbeConfig2 config2 = buildHighRangeProfile(mode2);
        NodeGraph graph1 = config1.config;
        NodeGraph graph2 = config2.config;
        List profiles = new ArrayList();
        profiles.add(config1);
        profiles.add(config2);
        ScanItem gtProcessor = new ChainProcessor(true, false, profiles, false);
        ChainLinker linker = new ChainLinker();
        linker.link(graph1, ProbeConfig2.ScanMode.DEFAULT.toString());
        linker.link(graph2, ProbeConfig2.ScanMode.BUILD_IN_PA.toString());
        gtProcessor.addObserver(linker);
        return new ProbeNode(key, NodeGraph.fromNodes(gtProcessor), config1, config2);
    }

    ProbeNode buildSinglePathProfile(String key) {
        // Concatenation calls toString on the enum, giving the same text as the explicit toString
        // used for the dual-path keys.
        String mode = key + "." + ProbeConfig2.ScanMode.DEFAULT;
        ProbeConfig2 config = buildCompoundProfile(mode);
        NodeGraph graph = config.config;
        List profiles = new ArrayList();
        profiles.add(config);
        ScanItem gtProcessor = new ChainProcessor(false, false, profiles, false);
        ChainLinker linker = new ChainLinker();
        linker.link(graph, ProbeConfig2.ScanMode.DEFAULT.toString());
        gtProcessor.addObserver(linker);
        // Built without the config arguments that the dual-path node receives.
        return new ProbeNode(key, NodeGraph.fromNodes(gtProcessor));
    }
}
