/*
 * Models a wireless probe device that has two probe nodes and a processing pipeline, all built in
 * the constructor. The probe at index 0 is a dual channel that holds two profiles, made by
 * makeProfileA and makeProfileB. The probe at index 1 is a single channel that holds the compound
 * profile. buildPipeline connects a beamformer front end to both probe graphs through a
 * ChainCollector keyed by the TRANS_A and TRANS_B slot names, and createSession builds a new
 * pipeline for each session. Each profile fills signal, channel and band configs, builds them
 * through ProfileBuilder, then attaches a FrameProcessor.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;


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

    /**
     * The order of steps matters. The probes list must hold both nodes before buildPipeline runs,
     * because buildPipeline reads probes.get(0) and probes.get(1).
     */
    WifiProbeDevice3(String deviceId) {
        // The search is for a space, not a comma. If the id has no space, comma is -1, so letter
        // becomes charAt(0) and the code suffix starts at index 2.
        int comma = deviceId.indexOf(" ");
        // Worked example: for the id "ab c-12", the space is at index 2, so the suffix is
        // substring(5) = "12" and code becomes "WXP12". An id shorter than comma + 3 characters
        // throws StringIndexOutOfBoundsException.
        this.code = ("WXP" + deviceId.substring(comma + 3)).toUpperCase();
        this.model = "SX-1CH";
        this.letter = deviceId.charAt(comma + 1);
        this.name = deviceId;
        ProbeType probe = ProbeType.PROBE_WIFI;
        // getSuffix is called only after code, model, letter and name are assigned. Both keys
        // share the prefix and differ only in the slot name, which buildPipeline uses again.
        String keyA = probe.toString() + "." + getSuffix() + "." + ChainSlot.TRANS_A.toString();
        String keyB = probe.toString() + "." + getSuffix() + "." + ChainSlot.TRANS_B.toString();
        // Index order is fixed here: the dual-channel node goes first and the compound
        // single-channel node goes second, and buildPipeline attaches them to TRANS_A and TRANS_B
        // by that order.
        ProbeNode channelA = createDualChannel(keyA);
        ProbeNode channelB = createSingleChannel(keyB);
        this.probes = new ArrayList<>();
        this.probes.add(channelA);
        this.probes.add(channelB);
        this.pipeline = buildPipeline();
    }

    @Override
    public Channel createSession(MessageCodec link) {
        UltrasoundDevice s = new UltrasoundDevice(link);
        // The session gets its own pipeline from a new buildPipeline call, not the one stored in
        // this.pipeline. Only the probe configs it reads are shared.
        s.setSettingsManager(ItemRegistry.forPipeline(buildPipeline()));
        ConfigHolder config = ProfileFactory.create();
        // The gain function is replaced on the config returned by ProfileFactory.create before
        // that config goes to setDataPipe.
        config.gainFunction = new OffsetTable();
        s.setDataPipe(config);
        s.device = this;
        return s;
    }

    @Override
    public MessageCodec createStatus() {
        // A new codec is returned on each call; no instance is kept or shared.
        return new CodecDefault();
    }

    /**
     * The front end is built over the whole probes list. Its observer, the ChainCollector, routes
     * to each probe's config graph under that probe's slot name. The result graph holds the
     * channel set, the live switch and the front end, in that order.
     */
    public NodeGraph buildPipeline() {
        ScanItem front = new BeamformerFrontEnd(false, true, probes, 0);
        ChainCollector iqBridge = new ChainCollector();
        // The observer is added before the graphs are attached. Both steps finish before the graph
        // is returned.
        front.addObserver(iqBridge);
        NodeGraph chanA = probes.get(0).config;
        NodeGraph chanB = probes.get(1).config;
        iqBridge.attach(chanA, ChainSlot.TRANS_A.toString());
        iqBridge.attach(chanB, ChainSlot.TRANS_B.toString());
        LiveSwitch chanSwitch = new LiveSwitch(true, true, false);
        // The channel set gets its id from this.name, so name must be set before this method runs,
        // which the constructor ensures.
        ChannelSet channel = new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(),
                BaseDevice.extractId(this.name));
        return NodeGraph.fromNodes(channel, chanSwitch, front);
    }

    /**
     * Builds the profile stored under the DEFAULT mode key of the dual channel. It differs from
     * makeProfileB in its start angle, its depth tables and its link setup.
     */
    ProbeConfig2 makeProfileA(String profileKey) {
        BaseSettings.SignalConfig radio = new BaseSettings.SignalConfig();
        radio.startX = 60;
        radio.startY = (float) Math.toRadians(60);
        radio.enabled = false;
        radio.width = 128;
        radio.height = 512;
        // Each gains entry equals rate divided by the matching delays entry. For example, 40000000
        // / 9 = 4.4444445E06 and 40000000 / 31 = 1.2903226E06. Changing a delay therefore means
        // recomputing its gain.
        radio.gains[0] = 4.4444445E06f;
        radio.gains[1] = 2500000;
        radio.gains[2] = 1.6666666E06f;
        radio.gains[3] = 1.2903226E06f;
        radio.levels[0] = 512;
        radio.levels[1] = 512;
        radio.levels[2] = 512;
        radio.levels[3] = 512;
        radio.scales[0] = 90;
        radio.scales[1] = 160;
        radio.scales[2] = 240;
        radio.scales[3] = 305;
        radio.rate = 40000000;
        radio.delays[0] = 9;
        radio.delays[1] = 16;
        radio.delays[2] = 24;
        radio.delays[3] = 31;
        radio.values = new LookupTableBuilder(5).build();

        BaseSettings.ChannelConfig exposure = new BaseSettings.ChannelConfig();
        exposure.mode = 1;
        exposure.count = 1;
        exposure.harmonicOffCurves[0][0] = 20;
        exposure.harmonicOffCurves[1][0] = 50;
        exposure.harmonicOffCurves[2][0] = 70;
        exposure.harmonicOffCurves[3][0] = 100;
        exposure.secondaryCount = 1;
        exposure.harmonicOnCurves[0][0] = 40;
        exposure.harmonicOnCurves[1][0] = 60;
        exposure.harmonicOnCurves[2][0] = 80;
        exposure.harmonicOnCurves[3][0] = 100;
        exposure.selectMode = 1;
        exposure.selectList[0] = 0;
        exposure.threshold = 3.2f;
        exposure.ratio = 4.0f;

        BaseSettings.BandConfig buffer = new BaseSettings.BandConfig();
        buffer.focusStart = 1;
        buffer.rows = 4;
        buffer.points[0] = 30;
        buffer.points[1] = 50;
        buffer.points[2] = 70;
        buffer.points[3] = 100;
        buffer.offsetA = 20;
        buffer.scaleA = 16;
        // With height 512 this evaluates left to right as 1024 / 5. That is 204 if the fields are
        // integers, or 204.8 if they are floats.
        buffer.scaleB = radio.height * 2 / 5;
        buffer.scaleC = 16;
        buffer.scaleD = 64;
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
        buffer.rowValues[0] = 30;
        buffer.rowValues[1] = 50;
        buffer.rowValues[2] = 70;
        buffer.rowValues[3] = 100;
        // Every count field here matches the number of entries filled after it: rows and rowCount
        // are 4, channelCount is 4, pathCount is 1 and depthCount is 3. Entries 0 to 3 of
        // channelRanges match binTable except at index 2, where the values are 2000 and 2500.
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
        buffer.compressEnabled = true;

        BaseSettings cfg = new ProfileBuilder();
        cfg.signal = radio;
        cfg.signalEnabled = true;
        cfg.channel = exposure;
        cfg.extended = true;
        cfg.band = buffer;
        cfg.main = true;
        // build runs only after all three sub-configs and their flags are set. The FrameProcessor
        // below is attached to the returned object afterwards.
        ProbeConfig2 result = cfg.build(profileKey);

        FrameProcessor profile = new FrameProcessor();
        // One mode table sized height by width (512 by 128) with 32 as its third argument, the
        // same for every mode. The compound profile sizes each mode separately.
        profile.imageSource = ModeTable2.create(radio.height, radio.width, 32);
        LinkConfig link = new LinkConfig();
        link.lanes = 2;
        link.channels = 2;
        // This profile uses a 2-lane, 2-channel link, configured with false and -1 and left
        // disabled. makeProfileB enables a 3-channel link instead.
        link.configure(false, -1);
        link.enabled = false;
        profile.spectrumSource = CompounderFactory.create(link);
        profile.colorSource = SignalTransformer.create(link);
        profile.pwSource = new BlockDataBuffer();
        profile.dopplerOverlay = new SettingsPacketBuilder();
        profile.scanConverter = new AveragingFilter(0);
        result.profile = profile;
        return result;
    }

    /**
     * Builds the BUILD_IN_PA profile of the dual channel. Its start angle is 80 degrees instead of
     * 60, and its gains follow the same rule of rate divided by delays, for example 40000000 / 12
     * = 3.3333332E06.
     */
    ProbeConfig2 makeProfileB(String profileKey) {
        BaseSettings.SignalConfig radio = new BaseSettings.SignalConfig();
        radio.startX = 0;
        radio.startY = (float) Math.toRadians(80);
        radio.enabled = false;
        radio.width = 128;
        radio.height = 512;
        radio.gains[0] = 4.4444445E06f;
        radio.gains[1] = 3.3333332E06f;
        radio.gains[2] = 2500000;
        radio.gains[3] = 2000000;
        radio.levels[0] = 512;
        radio.levels[1] = 512;
        radio.levels[2] = 512;
        radio.levels[3] = 512;
        radio.scales[0] = 90;
        radio.scales[1] = 120;
        radio.scales[2] = 160;
        radio.scales[3] = 200;
        radio.rate = 40000000;
        radio.delays[0] = 9;
        radio.delays[1] = 12;
        radio.delays[2] = 16;
        radio.delays[3] = 20;
        radio.values = new LookupTableBuilder(5).build();

        BaseSettings.ChannelConfig exposure = new BaseSettings.ChannelConfig();
        exposure.mode = 1;
        exposure.count = 1;
        // The off and on curves here are identical (50, 50, 80, 80), and points and rowValues
        // repeat the same four values.
        exposure.harmonicOffCurves[0][0] = 50;
        exposure.harmonicOffCurves[1][0] = 50;
        exposure.harmonicOffCurves[2][0] = 80;
        exposure.harmonicOffCurves[3][0] = 80;
        exposure.secondaryCount = 1;
        exposure.harmonicOnCurves[0][0] = 50;
        exposure.harmonicOnCurves[1][0] = 50;
        exposure.harmonicOnCurves[2][0] = 80;
        exposure.harmonicOnCurves[3][0] = 80;
        exposure.selectMode = 1;
        exposure.selectList[0] = 0;
        exposure.threshold = 4.0f;
        exposure.ratio = 4.0f;

        BaseSettings.BandConfig buffer = new BaseSettings.BandConfig();
        buffer.focusStart = 1;
        buffer.rows = 4;
        buffer.points[0] = 50;
        buffer.points[1] = 50;
        buffer.points[2] = 80;
        buffer.points[3] = 80;
        buffer.offsetA = 20;
        buffer.scaleA = 16;
        buffer.scaleB = radio.height * 2 / 5;
        buffer.scaleC = 16;
        buffer.scaleD = 64;
        buffer.binCount = 4;
        buffer.binTable[0] = 1600;
        buffer.binTable[1] = 2000;
        buffer.binTable[2] = 3200;
        buffer.binTable[3] = 4000;
        buffer.speechLevel = 2.5f;
        buffer.stageCount = 16;
        buffer.valueCount = 1;
        buffer.valueList[0] = 0;
        buffer.rowCount = 4;
        buffer.rowValues[0] = 50;
        buffer.rowValues[1] = 50;
        buffer.rowValues[2] = 80;
        buffer.rowValues[3] = 80;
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
        buffer.compressEnabled = true;

        BaseSettings cfg = new ProfileBuilder();
        cfg.signal = radio;
        cfg.signalEnabled = true;
        cfg.channel = exposure;
        cfg.extended = true;
        cfg.band = buffer;
        cfg.main = true;
        ProbeConfig2 result = cfg.build(profileKey);

        FrameProcessor profile = new FrameProcessor();
        profile.imageSource = ModeTable2.create(radio.height, radio.width, 32);
        LinkConfig link = new LinkConfig();
        link.lanes = 2;
        link.channels = 3;
        link.mode = 1;
        // This is the only profile that calls configure(true, 24) and enables the link, with mode
        // set to 1 and 3 channels.
        link.configure(true, 24);
        link.enabled = true;
        profile.spectrumSource = CompounderFactory.create(link);
        profile.colorSource = SignalTransformer.create(link);
        profile.pwSource = new BlockDataBuffer();
        profile.dopplerOverlay = new SettingsPacketBuilder();
        profile.scanConverter = new AveragingFilter(0);
        result.profile = profile;
        return result;
    }

    /**
     * Builds the only profile of the single channel. After build, it switches on the compound node
     * and gives the frame processor separately sized modes and a MasterCompounder.
     */
    ProbeConfig2 makeCompoundProfile(String profileKey) {

        BaseSettings.SignalConfig radio = new BaseSettings.SignalConfig();
        radio.startX = 100000;
        radio.startY = GainUtil.convert(38.4f);
        radio.enabled = true;
        radio.clockMhz = 38.4f;
        radio.width = 128;
        radio.height = 512;
        // The rule gain = rate / delay still holds: 40000000 / 2 = 20000000 and 40000000 / 6 =
        // 6.6666665E06.
        radio.gains[0] = 20000000;
        radio.gains[1] = 10000000;
        radio.gains[2] = 6.6666665E06f;
        radio.gains[3] = 4000000;
        radio.levels[0] = 502;
        radio.levels[1] = 502;
        radio.levels[2] = 502;
        radio.levels[3] = 502;
        radio.scales[0] = 20;
        radio.scales[1] = 40;
        radio.scales[2] = 60;
        radio.scales[3] = 100;
        radio.rate = 40000000;
        radio.delays[0] = 2;
        radio.delays[1] = 4;
        radio.delays[2] = 6;
        radio.delays[3] = 10;
        radio.values = new LookupTableBuilder(5).build();

        BaseSettings.ChannelConfig exposure = new BaseSettings.ChannelConfig();
        exposure.mode = 0;
        exposure.count = 1;
        exposure.harmonicOffCurves[0][0] = 6;
        exposure.harmonicOffCurves[1][0] = 12;
        exposure.harmonicOffCurves[2][0] = 20;
        exposure.harmonicOffCurves[3][0] = 25;
        exposure.secondaryCount = 1;
        exposure.harmonicOnCurves[0][0] = 6;
        exposure.harmonicOnCurves[1][0] = 12;
        exposure.harmonicOnCurves[2][0] = 20;
        exposure.harmonicOnCurves[3][0] = 25;
        exposure.threshold = 7.5f;
        exposure.ratio = 10.0f;
        // selectMode equals the number of selectList entries filled here (three), just as the
        // other profiles pair 1 with a single entry.
        exposure.selectMode = 3;
        exposure.selectList[0] = 0;
        exposure.selectList[1] = 7;
        exposure.selectList[2] = -7;

        BaseSettings.BandConfig buffer = new BaseSettings.BandConfig();
        buffer.focusStart = 0;
        buffer.rows = 4;
        buffer.points[0] = 6;
        buffer.points[1] = 12;
        buffer.points[2] = 20;
        buffer.points[3] = 25;
        buffer.offsetA = 10;
        buffer.scaleA = 16;
        // With height 512 this is 256, unlike the height * 2 / 5 used by the other two profiles.
        buffer.scaleB = radio.height / 2;
        buffer.scaleC = 16;
        buffer.scaleD = 64;
        buffer.binCount = 4;
        buffer.binTable[0] = 1250;
        buffer.binTable[1] = 2000;
        buffer.binTable[2] = 3200;
        buffer.binTable[3] = 4000;
        buffer.sampleCount = 4;
        buffer.samples[0] = 5;
        buffer.samples[1] = 5;
        buffer.samples[2] = 5;
        buffer.samples[3] = 4.4444447f;
        buffer.stageCount = 16;
        // valueCount and pathCount are both 5, and both lists hold the same five values, 0, 7, 12,
        // -7 and -12, so the counts and entries must change together.
        buffer.valueCount = 5;
        buffer.valueList[0] = 0;
        buffer.valueList[1] = 7;
        buffer.valueList[2] = 12;
        buffer.valueList[3] = -7;
        buffer.valueList[4] = -12;
        buffer.rowCount = 4;
        buffer.rowValues[0] = 6;
        buffer.rowValues[1] = 12;
        buffer.rowValues[2] = 20;
        buffer.rowValues[3] = 25;
        // The eight ranges are two groups of four, and each entry from 4 to 7 is double the one
        // four places before it: 2500 = 2 * 1250, 4000 = 2 * 2000, 6400 = 2 * 3200 and 8000 = 2 *
        // 4000.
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
        // This is 20 / 3, about 6.667.
        buffer.focusDepth = 20.0f / 3.0f;
        buffer.filterOrder = 4;
        buffer.filterWeights[0] = 5;
        buffer.filterWeights[1] = 5;
        buffer.filterWeights[2] = 5;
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

        BaseSettings.HarmonicConfig color = new BaseSettings.HarmonicConfig();
        color.baseFreq = 256;
        color.harmonicFreq = 128;
        color.step = 32;
        color.pulseFreq = 128;
        color.powerStep = 32;

        BaseSettings cfg = new ProfileBuilder();
        cfg.signal = radio;
        cfg.signalEnabled = true;

        cfg.channel = exposure;
        cfg.extended = true;

        cfg.band = buffer;
        cfg.main = true;

        cfg.harmonic = color;
        cfg.noiseFlag = true;

        ProbeConfig2 result = cfg.build(profileKey);

        // The node lookup only works after build has filled nodesByKey. A missing key returns
        // null, and the null check below skips the flag step.
        ScanItem compound = (ScanItem) result.config.nodesByKey.get(
                Setting.ImageFeature.COMPOUND.toString());
        // The visible item is cast to CompoundScanItem, so a visible item of any other type would
        // throw ClassCastException here.
        if (compound != null && compound.resolveVisible() != null) {
            ((CompoundScanItem) compound.resolveVisible()).setFlagAndNotify(true);
        }

        FrameProcessor profile = new FrameProcessor();
        ModeTable2 imageSource = new ModeTable2();
        // The B and BM modes use 256 lines and 0 as the last argument. The BC, BP and BD modes use
        // width (128) and 32, the same as the single table in the other profiles.
        imageSource.addMode(Setting.ScanMode.MODE_B.toString(), radio.height, 256, 0);
        imageSource.addMode(Setting.ScanMode.MODE_BM.toString(), radio.height, 256, 0);
        imageSource.addMode(Setting.ScanMode.MODE_BC.toString(), radio.height, radio.width, 32);
        imageSource.addMode(Setting.ScanMode.MODE_BP.toString(), radio.height, radio.width, 32);
        imageSource.addMode(Setting.ScanMode.MODE_BD.toString(), radio.height, radio.width, 32);
        profile.imageSource = imageSource;

        LinkConfig link = new LinkConfig();
        link.lanes = 2;
        link.channels = 2;
        link.configure(false, -1);
        link.enabled = false;
        profile.spectrumSource = CompounderFactory.create(link);
        profile.colorSource = SignalTransformer.create(link);
        profile.pwSource = new BlockDataBuffer();
        profile.dopplerOverlay = new SettingsPacketBuilder();
        // Only this profile constructs its AveragingFilter with 1; the other two use 0.
        profile.scanConverter = new AveragingFilter(1);

        MasterCompounder processor = new MasterCompounder();
        float[] multipliers = new float[4];
        // Worked example: a band multiplier is 770000 divided by that band's gain, so 770000 /
        // 20000000 = 0.0385 for band 0 and 770000 / 4000000 = 0.1925 for band 3. A gain of 0 would
        // give infinity.
        for (int band = 0; band < 4; band++) {
            multipliers[band] = (float) (770000.0 / radio.gains[band]);
        }
        MultiBandProcessor baseProc = new MultiBandProcessor(
                radio.width, radio.height, radio.startX,
                radio.startY, 7, multipliers, 1);
        // widerProc uses color.baseFreq (256) lines. It is registered for the same two modes that
        // imageSource sizes at 256 lines, so color.baseFreq and those 256 entries have to change
        // together. baseProc, with lineCount 128, is registered as the default.
        MultiBandProcessor widerProc = new MultiBandProcessor(
                color.baseFreq, radio.height, radio.startX,
                radio.startY, 7, multipliers, 1);
        // A mode with no registration of its own gets the default, so the BC, BP and BD modes use
        // baseProc.
        processor.registerDefault(baseProc);
        processor.register(widerProc, Setting.ScanMode.MODE_B.toString());
        processor.register(widerProc, Setting.ScanMode.MODE_BM.toString());

        profile.processor = processor;
        result.profile = profile;
        return result;
    }

    /**
     * Builds two profiles whose keys end in the DEFAULT and BUILD_IN_PA mode names. The relay
     * attaches each profile's graph under that same mode name, so the keys and the attach names
     * have to stay in step.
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
        // The configs list keeps the order DEFAULT and then BUILD_IN_PA. Its first flag is true
        // here, while the single channel passes false.
        ChainProcessor scanner = new ChainProcessor(true, false, configs, false);
        ChainLinker relay = new ChainLinker();
        relay.attach(graphA, ProbeConfig2.ScanMode.DEFAULT.toString());
        relay.attach(graphB, ProbeConfig2.ScanMode.BUILD_IN_PA.toString());
        scanner.addObserver(relay);
        NodeGraph graph = NodeGraph.fromNodes(scanner);
        // The returned node carries the wrapping graph that holds only the scanner, and both
        // configs. buildPipeline reads its config field.
        return new ProbeNode(profileKey, graph, configA, configB);
    }

    /**
     * Single-profile version of createDualChannel. Concatenating the enum calls its toString, so
     * the key matches the name that the relay attaches below.
     */
    ProbeNode createSingleChannel(String profileKey) {
        String keyA = profileKey + "." + ProbeConfig2.ScanMode.DEFAULT;
        ProbeConfig2 configA = makeCompoundProfile(keyA);
        NodeGraph graphA = configA.config;
        List<ProbeConfig2> configs = new ArrayList<>();
        configs.add(configA);
        ChainProcessor scanner = new ChainProcessor(false, false, configs, false);
        ChainLinker relay = new ChainLinker();
        relay.attach(graphA, ProbeConfig2.ScanMode.DEFAULT.toString());
        scanner.addObserver(relay);
        NodeGraph graph = NodeGraph.fromNodes(scanner);
        return new ProbeNode(profileKey, graph, configA);
    }
}
