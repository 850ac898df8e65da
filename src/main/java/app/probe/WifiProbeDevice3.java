package app.probe;

import java.util.ArrayList;
import java.util.List;

import app.probe.Buffers;

/**
 * Device with two probe nodes: index 0 is a dual-profile node keyed TRANS_A and index 1 a single
 * compound-profile node keyed TRANS_B. buildPipeline relies on this index order.
 */
class WifiProbeDevice3 extends BaseDevice {

    static class OffsetTable implements GainFunction {
        @Override
        public float gainAt(int sliceIndex, int lineIndex) {
            if (sliceIndex == 1) {
                if (lineIndex == 129) return 7.0f;
                if (lineIndex == 131) return -7.0f;
            }
            return 0;
        }
    }

    WifiProbeDevice3(String deviceId) {
        // The variable named comma holds the index of the first space. For "ab c-12", comma is 2,
        // so channelLetter is 'c' and displayName is "WXP12". With no space, comma is -1, giving
        // substring(2) and charAt(0). The substring throws if the id is shorter than comma + 3.
        int comma = deviceId.indexOf(" ");
        this.displayName = ("WXP" + deviceId.substring(comma + 3)).toUpperCase();
        this.model = "SX-1CH";
        this.channelLetter = deviceId.charAt(comma + 1);
        // address must be set before buildPipeline runs, because buildPipeline passes it to
        // deviceIdFrom.
        this.address = deviceId;
        ProbeType probe = ProbeType.PROBE_WIFI;
        String keyA = probe.toString() + "." + channelTag() + "." + ChainSlot.TRANS_A.toString();
        String keyB = probe.toString() + "." + channelTag() + "." + ChainSlot.TRANS_B.toString();
        ProbeNode channelA = createDualChannel(keyA);
        ProbeNode channelB = createSingleChannel(keyB);
        // The probes list must be filled before buildPipeline, which reads probes.get(0) and
        // probes.get(1).
        this.probes = new ArrayList<>();
        this.probes.add(channelA);
        this.probes.add(channelB);
        this.pipeline = buildPipeline();
    }

    @Override
    public Channel newSession(MessageCodec link) {
        // Each session gets its own freshly built pipeline and its own OffsetTable instead of
        // sharing this.pipeline.
        UltrasoundDevice s = new UltrasoundDevice(link);
        s.setSettingsManager(ItemRegistry.forPipeline(buildPipeline()));
        ConfigHolder config = ProfileFactory.create();
        config.gainFunction = new OffsetTable();
        s.setDataPipe(config);
        s.owner = this;
        return s;
    }

    @Override
    public MessageCodec createSettings() {
        return new CodecDefault();
    }

    public NodeGraph buildPipeline() {
        ScanItem front = new BeamformerFrontEnd(false, true, probes, 0);
        ChainCollector iqBridge = new ChainCollector();
        // iqBridge is attached to the front end, and its routes map probe 0 to TRANS_A and probe 1
        // to TRANS_B. Reordering probes swaps the routes.
        front.addObserver(iqBridge);
        NodeGraph chanA = probes.get(0).graph;
        NodeGraph chanB = probes.get(1).graph;
        iqBridge.addRoute(chanA, ChainSlot.TRANS_A.toString());
        iqBridge.addRoute(chanB, ChainSlot.TRANS_B.toString());
        LiveSwitch chanSwitch = new LiveSwitch(true, true, false);
        ChannelSet channel = new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(),
                BaseDevice.deviceIdFrom(this.address));
        return NodeGraph.fromNodes(channel, chanSwitch, front);
    }

    /**
     * Default profile for the dual node. The four-entry radio arrays are indexed by depth step
     * 0..3 and read in parallel: sampleRates, blockSizes, depths and taps.
     */
    ProbeConfig2 makeProfileA(String profileKey) {
        ImageConfig.RadioParams radio = new ImageConfig.RadioParams();
        radio.angleDeg = 60;
        radio.angleRad = (float) Math.toRadians(60);
        radio.steered = false;
        radio.lineCount = 128;
        radio.sampleCount = 512;
        radio.sampleRates[0] = 4.4444445E06f;
        radio.sampleRates[1] = 2500000;
        radio.sampleRates[2] = 1.6666666E06f;
        radio.sampleRates[3] = 1.2903226E06f;
        radio.blockSizes[0] = 512;
        radio.blockSizes[1] = 512;
        radio.blockSizes[2] = 512;
        radio.blockSizes[3] = 512;
        radio.depths[0] = 90;
        radio.depths[1] = 160;
        radio.depths[2] = 240;
        radio.depths[3] = 305;
        radio.clockRate = 40000000;
        radio.taps[0] = 9;
        radio.taps[1] = 16;
        radio.taps[2] = 24;
        radio.taps[3] = 31;
        radio.table = new LookupTableBuilder(5).build();

        ImageConfig.ExposureSettings exposure = new ImageConfig.ExposureSettings();
        exposure.enabled = 1;
        exposure.gainMode = 1;
        exposure.gainTable[0][0] = 20;
        exposure.gainTable[1][0] = 50;
        exposure.gainTable[2][0] = 70;
        exposure.gainTable[3][0] = 100;
        // gainCount is 1, so only column 0 of each gain table is filled.
        exposure.gainCount = 1;
        exposure.alternateGainTable[0][0] = 40;
        exposure.alternateGainTable[1][0] = 60;
        exposure.alternateGainTable[2][0] = 80;
        exposure.alternateGainTable[3][0] = 100;
        // The count fields match the entries filled below: curve 1 with one offset, sweep 1 with
        // one shift, and phase 1 with one phase shift.
        exposure.curve = 1;
        exposure.offsets[0] = 0;
        exposure.attack = 3.2f;
        exposure.release = 4.0f;

        ImageConfig.BufferParams buffer = new ImageConfig.BufferParams();
        buffer.mode = 1;
        buffer.count = 4;
        buffer.thresholds[0] = 30;
        buffer.thresholds[1] = 50;
        buffer.thresholds[2] = 70;
        buffer.thresholds[3] = 100;
        buffer.depth = 20;
        buffer.blockSize = 16;
        // Integer division: 512 * 2 / 5 = 204.
        buffer.sampleLimit = radio.sampleCount * 2 / 5;
        buffer.rowSize = 16;
        buffer.pageSize = 64;
        buffer.channels = 4;
        buffer.frequencies[0] = 1250;
        buffer.frequencies[1] = 1600;
        buffer.frequencies[2] = 2500;
        buffer.frequencies[3] = 3200;
        buffer.ratio = 2.5f;
        buffer.pitch = 16;
        buffer.sweep = 1;
        buffer.shifts[0] = 0;
        buffer.repeats = 4;
        buffer.weights[0] = 30;
        buffer.weights[1] = 50;
        buffer.weights[2] = 70;
        buffer.weights[3] = 100;
        buffer.taps = 4;
        buffer.bandFrequencies[0] = 1250;
        buffer.bandFrequencies[1] = 1600;
        buffer.bandFrequencies[2] = 2000;
        buffer.bandFrequencies[3] = 2500;
        buffer.window = 8;
        buffer.scale = 2.5f;
        buffer.phase = 1;
        buffer.phaseShifts[0] = 0;
        buffer.smoothing = 3;
        buffer.levels[0] = 255;
        buffer.levels[1] = 128;
        buffer.levels[2] = 64;
        buffer.invert = true;
        buffer.enhance = true;

        ImageConfig cfg = new ImageConfig();
        cfg.radio = radio;
        cfg.radioEnabled = true;
        cfg.exposure = exposure;
        cfg.exposureEnabled = true;
        cfg.buffer = buffer;
        cfg.bufferEnabled = true;
        ProbeConfig2 result = cfg.buildConfig(profileKey);

        FrameProcessor profile = new FrameProcessor();
        profile.imageSource = ModeTable2.create(radio.sampleCount, radio.lineCount, 32);
        LinkConfig link = new LinkConfig();
        link.packetSize = 2;
        link.channelCount = 2;
        // Profile A leaves the link inactive with configure(false, -1), while profile B enables
        // it.
        link.configure(false, -1);
        link.active = false;
        profile.spectrumSource = CompounderFactory.create(link);
        profile.colorSource = SignalTransformer.create(link);
        profile.pwSource = new BlockDataBuffer();
        profile.dopplerOverlay = new SettingsPacketBuilder();
        profile.scanConverter = new Buffers.AveragingFilter(0);
        result.profile = profile;
        return result;
    }

    /**
     * BUILD_IN_PA profile for the dual node. It has the same layout as profile A, with different
     * depth, gain and frequency tables.
     */
    ProbeConfig2 makeProfileB(String profileKey) {
        ImageConfig.RadioParams radio = new ImageConfig.RadioParams();
        radio.angleDeg = 0;
        radio.angleRad = (float) Math.toRadians(80);
        radio.steered = false;
        radio.lineCount = 128;
        radio.sampleCount = 512;
        radio.sampleRates[0] = 4.4444445E06f;
        radio.sampleRates[1] = 3.3333332E06f;
        radio.sampleRates[2] = 2500000;
        radio.sampleRates[3] = 2000000;
        radio.blockSizes[0] = 512;
        radio.blockSizes[1] = 512;
        radio.blockSizes[2] = 512;
        radio.blockSizes[3] = 512;
        radio.depths[0] = 90;
        radio.depths[1] = 120;
        radio.depths[2] = 160;
        radio.depths[3] = 200;
        radio.clockRate = 40000000;
        radio.taps[0] = 9;
        radio.taps[1] = 12;
        radio.taps[2] = 16;
        radio.taps[3] = 20;
        radio.table = new LookupTableBuilder(5).build();

        ImageConfig.ExposureSettings exposure = new ImageConfig.ExposureSettings();
        exposure.enabled = 1;
        exposure.gainMode = 1;
        exposure.gainTable[0][0] = 50;
        exposure.gainTable[1][0] = 50;
        exposure.gainTable[2][0] = 80;
        exposure.gainTable[3][0] = 80;
        exposure.gainCount = 1;
        exposure.alternateGainTable[0][0] = 50;
        exposure.alternateGainTable[1][0] = 50;
        exposure.alternateGainTable[2][0] = 80;
        exposure.alternateGainTable[3][0] = 80;
        exposure.curve = 1;
        exposure.offsets[0] = 0;
        exposure.attack = 4.0f;
        exposure.release = 4.0f;

        ImageConfig.BufferParams buffer = new ImageConfig.BufferParams();
        buffer.mode = 1;
        buffer.count = 4;
        buffer.thresholds[0] = 50;
        buffer.thresholds[1] = 50;
        buffer.thresholds[2] = 80;
        buffer.thresholds[3] = 80;
        buffer.depth = 20;
        buffer.blockSize = 16;
        buffer.sampleLimit = radio.sampleCount * 2 / 5;
        buffer.rowSize = 16;
        buffer.pageSize = 64;
        buffer.channels = 4;
        buffer.frequencies[0] = 1600;
        buffer.frequencies[1] = 2000;
        buffer.frequencies[2] = 3200;
        buffer.frequencies[3] = 4000;
        buffer.ratio = 2.5f;
        buffer.pitch = 16;
        buffer.sweep = 1;
        buffer.shifts[0] = 0;
        buffer.repeats = 4;
        buffer.weights[0] = 50;
        buffer.weights[1] = 50;
        buffer.weights[2] = 80;
        buffer.weights[3] = 80;
        buffer.taps = 4;
        buffer.bandFrequencies[0] = 2000;
        buffer.bandFrequencies[1] = 2500;
        buffer.bandFrequencies[2] = 3200;
        buffer.bandFrequencies[3] = 4000;
        buffer.window = 8;
        buffer.scale = 2.5f;
        buffer.phase = 1;
        buffer.phaseShifts[0] = 0;
        buffer.smoothing = 3;
        buffer.levels[0] = 255;
        buffer.levels[1] = 128;
        buffer.levels[2] = 64;
        buffer.invert = true;
        buffer.enhance = true;

        ImageConfig cfg = new ImageConfig();
        cfg.radio = radio;
        cfg.radioEnabled = true;
        cfg.exposure = exposure;
        cfg.exposureEnabled = true;
        cfg.buffer = buffer;
        cfg.bufferEnabled = true;
        ProbeConfig2 result = cfg.buildConfig(profileKey);

        FrameProcessor profile = new FrameProcessor();
        profile.imageSource = ModeTable2.create(radio.sampleCount, radio.lineCount, 32);
        LinkConfig link = new LinkConfig();
        link.packetSize = 2;
        // Unlike profile A, this link uses three channels with priority 1 and is configured and
        // marked active.
        link.channelCount = 3;
        link.priority = 1;
        link.configure(true, 24);
        link.active = true;
        profile.spectrumSource = CompounderFactory.create(link);
        profile.colorSource = SignalTransformer.create(link);
        profile.pwSource = new BlockDataBuffer();
        profile.dopplerOverlay = new SettingsPacketBuilder();
        profile.scanConverter = new Buffers.AveragingFilter(0);
        result.profile = profile;
        return result;
    }

    /**
     * Single profile for the TRANS_B node. It enables color settings, turns on compounding and
     * uses a per-mode scan layout.
     */
    ProbeConfig2 makeCompoundProfile(String profileKey) {

        ImageConfig.RadioParams radio = new ImageConfig.RadioParams();
        radio.angleDeg = 100000;
        radio.angleRad = GainUtil.convert(38.4f);
        radio.steered = true;
        radio.frequency = 38.4f;
        radio.lineCount = 128;
        radio.sampleCount = 512;
        radio.sampleRates[0] = 20000000;
        radio.sampleRates[1] = 10000000;
        radio.sampleRates[2] = 6.6666665E06f;
        radio.sampleRates[3] = 4000000;
        radio.blockSizes[0] = 502;
        radio.blockSizes[1] = 502;
        radio.blockSizes[2] = 502;
        radio.blockSizes[3] = 502;
        radio.depths[0] = 20;
        radio.depths[1] = 40;
        radio.depths[2] = 60;
        radio.depths[3] = 100;
        radio.clockRate = 40000000;
        radio.taps[0] = 2;
        radio.taps[1] = 4;
        radio.taps[2] = 6;
        radio.taps[3] = 10;
        radio.table = new LookupTableBuilder(5).build();

        ImageConfig.ExposureSettings exposure = new ImageConfig.ExposureSettings();
        exposure.enabled = 0;
        exposure.gainMode = 1;
        exposure.gainTable[0][0] = 6;
        exposure.gainTable[1][0] = 12;
        exposure.gainTable[2][0] = 20;
        exposure.gainTable[3][0] = 25;
        exposure.gainCount = 1;
        exposure.alternateGainTable[0][0] = 6;
        exposure.alternateGainTable[1][0] = 12;
        exposure.alternateGainTable[2][0] = 20;
        exposure.alternateGainTable[3][0] = 25;
        exposure.attack = 7.5f;
        exposure.release = 10.0f;
        // curve 3 matches the three offsets filled below (0, 7, -7).
        exposure.curve = 3;
        exposure.offsets[0] = 0;
        exposure.offsets[1] = 7;
        exposure.offsets[2] = -7;

        ImageConfig.BufferParams buffer = new ImageConfig.BufferParams();
        buffer.mode = 0;
        buffer.count = 4;
        buffer.thresholds[0] = 6;
        buffer.thresholds[1] = 12;
        buffer.thresholds[2] = 20;
        buffer.thresholds[3] = 25;
        buffer.depth = 10;
        buffer.blockSize = 16;
        // 512 / 2 = 256 samples, compared with 204 in profiles A and B.
        buffer.sampleLimit = radio.sampleCount / 2;
        buffer.rowSize = 16;
        buffer.pageSize = 64;
        buffer.channels = 4;
        buffer.frequencies[0] = 1250;
        buffer.frequencies[1] = 2000;
        buffer.frequencies[2] = 3200;
        buffer.frequencies[3] = 4000;
        // ringSize 4 matches the four gains, and dwell 4 below matches the four secondaryGains.
        buffer.ringSize = 4;
        buffer.gains[0] = 5;
        buffer.gains[1] = 5;
        buffer.gains[2] = 5;
        buffer.gains[3] = 4.4444447f;
        buffer.pitch = 16;
        // The count fields match the filled arrays: sweep 5 with five shifts, taps 8 with eight
        // bandFrequencies, and phase 5 with five phaseShifts.
        buffer.sweep = 5;
        buffer.shifts[0] = 0;
        buffer.shifts[1] = 7;
        buffer.shifts[2] = 12;
        buffer.shifts[3] = -7;
        buffer.shifts[4] = -12;
        buffer.repeats = 4;
        buffer.weights[0] = 6;
        buffer.weights[1] = 12;
        buffer.weights[2] = 20;
        buffer.weights[3] = 25;
        buffer.taps = 8;
        buffer.bandFrequencies[0] = 1250;
        buffer.bandFrequencies[1] = 2000;
        buffer.bandFrequencies[2] = 3200;
        buffer.bandFrequencies[3] = 4000;
        buffer.bandFrequencies[4] = 2500;
        buffer.bandFrequencies[5] = 4000;
        buffer.bandFrequencies[6] = 6400;
        buffer.bandFrequencies[7] = 8000;
        buffer.window = 8;
        // About 6.6667 as a float.
        buffer.scale = 20.0f / 3.0f;
        buffer.dwell = 4;
        buffer.secondaryGains[0] = 5;
        buffer.secondaryGains[1] = 5;
        buffer.secondaryGains[2] = 5;
        buffer.secondaryGains[3] = 4.4444447f;
        buffer.phase = 5;
        buffer.phaseShifts[0] = 0;
        buffer.phaseShifts[1] = 7;
        buffer.phaseShifts[2] = 12;
        buffer.phaseShifts[3] = -7;
        buffer.phaseShifts[4] = -12;
        buffer.smoothing = 3;
        buffer.levels[0] = 255;
        buffer.levels[1] = 128;
        buffer.levels[2] = 64;
        buffer.invert = true;
        buffer.enhance = true;

        ImageConfig.ColorSettings color = new ImageConfig.ColorSettings();
        color.width = 256;
        color.height = 128;
        color.lines = 32;
        color.rows = 128;
        color.spacing = 32;

        ImageConfig cfg = new ImageConfig();
        cfg.radio = radio;
        cfg.radioEnabled = true;

        cfg.exposure = exposure;
        cfg.exposureEnabled = true;

        cfg.buffer = buffer;
        cfg.bufferEnabled = true;

        cfg.color = color;
        cfg.colorEnabled = true;

        ProbeConfig2 result = cfg.buildConfig(profileKey);

        // The COMPOUND node may be absent or have nothing visible, so the flag is set only when
        // both exist. The visible item is cast to CompoundScanItem, which throws if it is of
        // another type.
        ScanItem compound = (ScanItem) result.config.nodesByKey.get(
                Setting.ImageFeature.COMPOUND.toString());
        if (compound != null && compound.resolveVisible() != null) {
            ((CompoundScanItem) compound.resolveVisible()).setFlagAndNotify(true);
        }

        FrameProcessor profile = new FrameProcessor();
        ModeTable2 imageSource = new ModeTable2();
        // MODE_B and MODE_BM are laid out at 256 lines with 0 as the last argument. The other
        // modes use lineCount (128) with 32.
        imageSource.add(Setting.ScanMode.MODE_B.toString(), radio.sampleCount, 256, 0);
        imageSource.add(Setting.ScanMode.MODE_BM.toString(), radio.sampleCount, 256, 0);
        imageSource.add(Setting.ScanMode.MODE_BC.toString(), radio.sampleCount, radio.lineCount, 32);
        imageSource.add(Setting.ScanMode.MODE_BP.toString(), radio.sampleCount, radio.lineCount, 32);
        imageSource.add(Setting.ScanMode.MODE_BD.toString(), radio.sampleCount, radio.lineCount, 32);
        profile.imageSource = imageSource;

        LinkConfig link = new LinkConfig();
        link.packetSize = 2;
        link.channelCount = 2;
        link.configure(false, -1);
        link.active = false;
        profile.spectrumSource = CompounderFactory.create(link);
        profile.colorSource = SignalTransformer.create(link);
        profile.pwSource = new BlockDataBuffer();
        profile.dopplerOverlay = new SettingsPacketBuilder();
        // The filter argument is 1 here and 0 in profiles A and B.
        profile.scanConverter = new Buffers.AveragingFilter(1);

        MasterCompounder processor = new MasterCompounder();
        float[] multipliers = new float[4];
        // Each multiplier is computed in double as 770000 / sampleRates[band], then cast to float.
        // Example: band 0 gives 770000 / 20000000 = 0.0385 and band 3 gives 0.1925.
        for (int band = 0; band < 4; band++) {
            multipliers[band] = (float) (770000.0 / radio.sampleRates[band]);
        }
        MultiBandProcessor baseProc = new MultiBandProcessor(
                radio.lineCount, radio.sampleCount, radio.angleDeg,
                radio.angleRad, 7, multipliers, 1);
        // widerProc uses color.width (256) lines. It is registered for the same two modes that
        // imageSource sizes at 256 lines, so color.width and those 256 entries have to change
        // together. baseProc, with lineCount 128, is registered as the default.
        MultiBandProcessor widerProc = new MultiBandProcessor(
                color.width, radio.sampleCount, radio.angleDeg,
                radio.angleRad, 7, multipliers, 1);
        processor.registerDefault(baseProc);
        processor.register(widerProc, Setting.ScanMode.MODE_B.toString());
        processor.register(widerProc, Setting.ScanMode.MODE_BM.toString());

        profile.processor = processor;
        result.profile = profile;
        return result;
    }

    /**
     * The order of the configs list matches the relay links: configA is DEFAULT and configB is
     * BUILD_IN_PA. ChainProcessor gets true as its first argument here and false in the
     * single-profile variant.
     */
    ProbeNode createDualChannel(String profileKey) {
        String keyA = profileKey + "." + ProbeConfig2.ScanMode.DEFAULT.toString();
        String keyB = profileKey + "." + ProbeConfig2.ScanMode.BUILD_IN_PA.toString();
        ProbeConfig2 configA = makeProfileA(keyA);
        ProbeConfig2 configB = makeProfileB(keyB);
        NodeGraph graphA = configA.config;
        NodeGraph graphB = configB.config;
        List<ProbeConfig2> configs = new ArrayList<>();
        configs.add(configA);
        configs.add(configB);
        ChainProcessor scanner = new ChainProcessor(true, false, configs, false);
        ChainLinker relay = new ChainLinker();
        relay.addLink(graphA, ProbeConfig2.ScanMode.DEFAULT.toString());
        relay.addLink(graphB, ProbeConfig2.ScanMode.BUILD_IN_PA.toString());
        scanner.addObserver(relay);
        NodeGraph graph = NodeGraph.fromNodes(scanner);
        return new ProbeNode(profileKey, graph, configA, configB);
    }

    ProbeNode createSingleChannel(String profileKey) {
        // String concatenation calls toString() implicitly, so this key has the same form as the
        // keys built in createDualChannel.
        String keyA = profileKey + "." + ProbeConfig2.ScanMode.DEFAULT;
        ProbeConfig2 configA = makeCompoundProfile(keyA);
        NodeGraph graphA = configA.config;
        List<ProbeConfig2> configs = new ArrayList<>();
        configs.add(configA);
        ChainProcessor scanner = new ChainProcessor(false, false, configs, false);
        ChainLinker relay = new ChainLinker();
        relay.addLink(graphA, ProbeConfig2.ScanMode.DEFAULT.toString());
        scanner.addObserver(relay);
        NodeGraph graph = NodeGraph.fromNodes(scanner);
        return new ProbeNode(profileKey, graph, configA);
    }
}
