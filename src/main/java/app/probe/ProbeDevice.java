/*
 * Builds the description of a two-transducer probe and hands out per-connection sessions. The
 * constructor derives the short code and channel letter from the raw id, then builds a TRANS_A
 * node (two profiles behind a selector) and a TRANS_B node (one compound profile) and stores them
 * in probes. Only after that does it call buildChain, which reads both entries of probes by index.
 * Each profile builder fills signal, channel and band parameter blocks, turns them into a
 * ProbeConfig2 keyed by the group key, and attaches a FrameProcessor with its image, spectrum,
 * colour and scan-conversion sources. createSession wires a codec, a freshly built chain and a
 * ProbeFilter gain function into a new device object.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

// UX-8HS probe with two transducer sets (TRANS_A and TRANS_B).
// TRANS_A carries a default and a built-in PA profile, TRANS_B a single default profile.

class ProbeDevice extends BaseDevice {

    // --- Inner Classes ---

    // Gain offset used by the data pipe of this device
    static class ProbeFilter implements GainFunction {
        /**
         * Returns 7 or -7 only for instruction 1 whose mode has low nibble 1 or 3; e.g.
         * instruction 1 with mode 0x21 gives 7, with mode 0x13 gives -7, and with mode 0x12, or
         * any other instruction, gives 0.
         */
        @Override
        public float gainAt(int instruction, int mode) {
            // Masking with 15 ignores the higher bits, so mode 17 (0x11) is treated the same as
            // mode 1.
            int op = mode & 15;
            // Only instruction 1 has offsets, selected by the low four bits of mode
            if (instruction == 1) {
                if (op == 1) {
                    return 7f;
                }
                if (op == 3) {
                    return -7f;
                }
            }
            return 0f;
        }
    }

    // --- Methods ---

    ProbeDevice(String rawId) {
        // If the id has no space, indexOf returns -1, so the code is taken from index 2 and the
        // letter from index 0; an id too short for those positions throws
        // StringIndexOutOfBoundsException. Example: "X ab1234" gives space at 1, code "UXH1234"
        // and letter 'a'.
        int spaceIdx = rawId.indexOf(" ");
        // Short name is "UXH" plus the text starting three characters after the space
        code = ("UXH" + rawId.substring(spaceIdx + 3)).toUpperCase();
        model = "UX-8HS";
        // Channel character follows the space
        letter = rawId.charAt(spaceIdx + 1);
        // The name must be set before buildChain runs at the end of the constructor, because
        // buildChain passes it to BaseDevice.extractId.
        this.name = rawId;
        // Group keys for the two transducer sets
        String key = BaseDevice.ProbeType.PROBE_WIFI.toString() + "." + getSuffix() + "." + ChainSlot.TRANS_A.toString();
        String key1 = BaseDevice.ProbeType.PROBE_WIFI.toString() + "." + getSuffix() + "." + ChainSlot.TRANS_B.toString();
        ProbeNode tx1 = buildProbeSet(key);
        ProbeNode tx2 = buildTransSet(key1);
        // The add order matters: buildChain reads the TRANS_A node at index 0 and the TRANS_B node
        // at index 1.
        probes = new ArrayList();
        probes.add(tx1);
        probes.add(tx2);
        // Must follow the filling of probes, since buildChain reads both entries.
        pipeline = buildChain();
    }

    // --- Interface Implementations ---

    @Override
    public Channel createSession(MessageCodec codec) {
        // The settings manager gets a newly built chain rather than the stored pipeline, so each
        // session has its own selector and collector objects.
        UltrasoundDevice device = new UltrasoundDevice(codec);
        device.setSettingsManager(ItemRegistry.forPipeline(buildChain()));
        ConfigHolder sensorFusion = ProfileFactory.create();
        // The gain function is set before the config is given to the device, so the data pipe
        // carries the probe's offsets from the start.
        sensorFusion.gainFunction = new ProbeFilter();
        device.setDataPipe(sensorFusion);
        // Back reference from the session object to the device that created it.
        device.device = this;
        return device;
    }

    // Creates the codec used by this device
    @Override
    public MessageCodec createStatus() {
        // A new codec instance is returned on every call.
        return new CodecDefault();
    }

    // Builds the device graph: transducer selector over both sets, a live switch and the channel set
    public NodeGraph buildChain() {
        // Arguments are visible false, enabled true, the two transducer nodes as targets and
        // default level 0.
        ScanItem compile = new BeamformerFrontEnd(false, true, probes, 0);
        // The collector observes the selector and switches between the graphs attached under the
        // slot names, which match the last segment of the keys built in the constructor.
        ChainCollector txNode = new ChainCollector();
        compile.addObserver(txNode);
        // Each node's config is the graph holding that set's own profile selector, built in
        // buildProbeSet or buildTransSet.
        NodeGraph txPipe1 = ((ProbeNode) probes.get(0)).config;
        NodeGraph txPipe2 = ((ProbeNode) probes.get(1)).config;
        txNode.attach(txPipe1, ChainSlot.TRANS_A.toString());
        txNode.attach(txPipe2, ChainSlot.TRANS_B.toString());
        LiveSwitch exec = new LiveSwitch(true, true, false);
        // Nodes are given in the order channel set, live switch, transducer selector; the channel
        // set receives the id extracted from the device name.
        return NodeGraph.fromNodes(new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_3235.toString(), BaseDevice.extractId(this.name)), exec, compile);
    }

    // Default profile of the TRANS_A set
    ProbeConfig2 buildWifiProfile(String gk) {
        // The three parameter blocks are filled first and only then handed to the builder, because
        // build(gk) consumes them.
        BaseSettings.SignalConfig imgParams = new BaseSettings.SignalConfig();
        imgParams.startX = 45f;
        imgParams.startY = 1.0454522f;
        imgParams.enabled = false;
        imgParams.width = 192;
        imgParams.height = 512;
        // Per-band frequencies
        imgParams.gains[0] = 1.0E7f / 2.25f;
        imgParams.gains[1] = 1.0E7f / 4.0f;
        imgParams.gains[2] = 1.0E7f / 6.0f;
        imgParams.gains[3] = 1.0E7f / 7.75f;
        // Per-band sample counts
        imgParams.levels[0] = 512;
        imgParams.levels[1] = 512;
        imgParams.levels[2] = 512;
        imgParams.levels[3] = 512;
        // Per-band depths
        imgParams.scales[0] = 90f;
        imgParams.scales[1] = 160f;
        imgParams.scales[2] = 240f;
        imgParams.scales[3] = 305f;
        imgParams.rate = 4.0E7f;
        // Per-band depth indices
        imgParams.delays[0] = 9;
        imgParams.delays[1] = 16;
        imgParams.delays[2] = 24;
        imgParams.delays[3] = 31;
        LookupTableBuilder tableBuilder = new LookupTableBuilder(5);
        imgParams.values = tableBuilder.build();
        BaseSettings.ChannelConfig pParams = new BaseSettings.ChannelConfig();
        pParams.mode = 1;
        pParams.count = 1;
        // The same four values 40, 60, 80, 100 are repeated in harmonicOnCurves, points and
        // rowValues below; each array is set on its own, so a change to one band must be made in
        // every copy that should follow it.
        pParams.harmonicOffCurves[0][0] = 40f;
        pParams.harmonicOffCurves[1][0] = 60f;
        pParams.harmonicOffCurves[2][0] = 80f;
        pParams.harmonicOffCurves[3][0] = 100f;
        pParams.secondaryCount = 1;
        pParams.harmonicOnCurves[0][0] = 40f;
        pParams.harmonicOnCurves[1][0] = 60f;
        pParams.harmonicOnCurves[2][0] = 80f;
        pParams.harmonicOnCurves[3][0] = 100f;
        pParams.selectMode = 1;
        pParams.selectList[0] = 0;
        pParams.threshold = 3.2f;
        pParams.ratio = 4.0f;
        BaseSettings.BandConfig bParams = new BaseSettings.BandConfig();
        bParams.focusStart = 1;
        bParams.rows = 4;
        bParams.points[0] = 40f;
        bParams.points[1] = 60f;
        bParams.points[2] = 80f;
        bParams.points[3] = 100f;
        bParams.offsetA = 20;
        bParams.scaleA = 16;
        // Integer arithmetic: 512 * 2 = 1024, divided by 5 gives 204.
        bParams.scaleB = (imgParams.height * 2) / 5;
        bParams.scaleC = 16;
        bParams.scaleD = 64;
        bParams.binCount = 4;
        bParams.binTable[0] = 1250;
        bParams.binTable[1] = 1600;
        bParams.binTable[2] = 2500;
        bParams.binTable[3] = 3200;
        bParams.speechLevel = 2.5f;
        bParams.stageCount = 16;
        bParams.valueCount = 1;
        bParams.valueList[0] = 0;
        bParams.rowCount = 4;
        bParams.rowValues[0] = 40f;
        bParams.rowValues[1] = 60f;
        bParams.rowValues[2] = 80f;
        bParams.rowValues[3] = 100f;
        bParams.channelCount = 4;
        bParams.channelRanges[0] = 1250;
        bParams.channelRanges[1] = 1600;
        bParams.channelRanges[2] = 2500;
        bParams.channelRanges[3] = 3200;
        bParams.channelScale = 8;
        bParams.focusDepth = 2.5f;
        bParams.pathCount = 1;
        bParams.pathAngles[0] = 0;
        bParams.depthCount = 3;
        bParams.weights[0] = 255;
        bParams.weights[1] = 128;
        bParams.weights[2] = 64;
        bParams.enabled = true;
        bParams.compressEnabled = false;
        BaseSettings imageConfig = new ProfileBuilder();
        imageConfig.signal = imgParams;
        imageConfig.signalEnabled = true;
        imageConfig.channel = pParams;
        imageConfig.extended = true;
        imageConfig.band = bParams;
        imageConfig.main = true;
        // The builder is given the group key so the resulting config is registered under it; the
        // frame processor is attached to the result afterwards.
        ProbeConfig2 profileConfig = imageConfig.build(gk);
        FrameProcessor profile = new FrameProcessor();
        // Arguments are height then width, here 512 and 192.
        profile.imageSource = ModeTable2.create(imgParams.height, imgParams.width, 32);
        LinkConfig linkConfig = new LinkConfig();
        linkConfig.lanes = 2;
        linkConfig.channels = 2;
        // This profile configures the link with false and -1 and leaves it disabled; the PA
        // profile uses true and 48 with the link enabled.
        linkConfig.configure(false, -1);
        linkConfig.enabled = false;
        profile.spectrumSource = CompounderFactory.create(linkConfig);
        profile.colorSource = SignalTransformer.create(linkConfig);
        profile.pwSource = new BlockDataBuffer();
        profile.dopplerOverlay = new SettingsPacketBuilder();
        // The PA profile passes 0 here instead of 1.
        profile.scanConverter = new AveragingFilter(1);
        profileConfig.profile = profile;
        return profileConfig;
    }

    // Built-in PA profile of the TRANS_A set
    ProbeConfig2 buildAltProfile(String gk) {
        // Same sequence as buildWifiProfile; it differs in the start values, a width of 128,
        // shallower depths, its frequency factors, curve values of 50 and 80, its bin and channel
        // tables, scaleD 48 and the link settings.
        BaseSettings.SignalConfig imgParams = new BaseSettings.SignalConfig();
        imgParams.startX = 0f;
        imgParams.startY = 1.4835298f;
        imgParams.enabled = false;
        imgParams.width = 128;
        imgParams.height = 512;
        // Per-band frequencies
        imgParams.gains[0] = 1.0E7f / 2.25f;
        imgParams.gains[1] = 1.0E7f / 3.0f;
        imgParams.gains[2] = 1.0E7f / 4.0f;
        imgParams.gains[3] = 1.0E7f / 5.0f;
        // Per-band sample counts
        imgParams.levels[0] = 512;
        imgParams.levels[1] = 512;
        imgParams.levels[2] = 512;
        imgParams.levels[3] = 512;
        // Per-band depths
        imgParams.scales[0] = 90f;
        imgParams.scales[1] = 120f;
        imgParams.scales[2] = 160f;
        imgParams.scales[3] = 200f;
        imgParams.rate = 4.0E7f;
        // Per-band depth indices
        imgParams.delays[0] = 9;
        // Again each index is the depth divided by ten: 120 gives 12, 200 gives 20.
        imgParams.delays[1] = 12;
        imgParams.delays[2] = 16;
        imgParams.delays[3] = 20;
        LookupTableBuilder tableBuilder = new LookupTableBuilder(5);
        imgParams.values = tableBuilder.build();
        BaseSettings.ChannelConfig pParams = new BaseSettings.ChannelConfig();
        pParams.mode = 1;
        pParams.count = 1;
        pParams.harmonicOffCurves[0][0] = 50f;
        pParams.harmonicOffCurves[1][0] = 50f;
        pParams.harmonicOffCurves[2][0] = 80f;
        pParams.harmonicOffCurves[3][0] = 80f;
        pParams.secondaryCount = 1;
        pParams.harmonicOnCurves[0][0] = 50f;
        pParams.harmonicOnCurves[1][0] = 50f;
        pParams.harmonicOnCurves[2][0] = 80f;
        pParams.harmonicOnCurves[3][0] = 80f;
        pParams.selectMode = 1;
        pParams.selectList[0] = 0;
        pParams.threshold = 3.2f;
        pParams.ratio = 4.0f;
        BaseSettings.BandConfig bParams = new BaseSettings.BandConfig();
        bParams.focusStart = 1;
        bParams.rows = 4;
        bParams.points[0] = 50f;
        bParams.points[1] = 50f;
        bParams.points[2] = 80f;
        bParams.points[3] = 80f;
        bParams.offsetA = 20;
        bParams.scaleA = 16;
        // 512 * 2 / 5 gives 204, as in the default profile.
        bParams.scaleB = (imgParams.height * 2) / 5;
        bParams.scaleC = 16;
        bParams.scaleD = 48;
        bParams.binCount = 4;
        // Unlike the default profile, binTable and channelRanges hold different lists here: 2000,
        // 3200, 4000, 5000 against 2000, 2500, 3200, 4000.
        bParams.binTable[0] = 2000;
        bParams.binTable[1] = 3200;
        bParams.binTable[2] = 4000;
        bParams.binTable[3] = 5000;
        bParams.speechLevel = 2.5f;
        bParams.stageCount = 16;
        bParams.valueCount = 1;
        bParams.valueList[0] = 0;
        bParams.rowCount = 4;
        bParams.rowValues[0] = 50f;
        bParams.rowValues[1] = 50f;
        bParams.rowValues[2] = 80f;
        bParams.rowValues[3] = 80f;
        bParams.channelCount = 4;
        bParams.channelRanges[0] = 2000;
        bParams.channelRanges[1] = 2500;
        bParams.channelRanges[2] = 3200;
        bParams.channelRanges[3] = 4000;
        bParams.channelScale = 8;
        bParams.focusDepth = 2.5f;
        bParams.pathCount = 1;
        bParams.pathAngles[0] = 0;
        bParams.depthCount = 3;
        bParams.weights[0] = 255;
        bParams.weights[1] = 128;
        bParams.weights[2] = 64;
        bParams.enabled = true;
        bParams.compressEnabled = false;
        BaseSettings imageConfig = new ProfileBuilder();
        imageConfig.signal = imgParams;
        imageConfig.signalEnabled = true;
        imageConfig.channel = pParams;
        imageConfig.extended = true;
        imageConfig.band = bParams;
        imageConfig.main = true;
        ProbeConfig2 profileConfig = imageConfig.build(gk);
        FrameProcessor profile = new FrameProcessor();
        profile.imageSource = ModeTable2.create(imgParams.height, imgParams.width, 32);
        LinkConfig linkConfig = new LinkConfig();
        linkConfig.lanes = 2;
        linkConfig.channels = 3;
        linkConfig.mode = 1;
        // Three channels, mode 1, configure(true, 48) and an enabled link distinguish this
        // profile's spectrum and colour sources from the default one.
        linkConfig.configure(true, 48);
        linkConfig.enabled = true;
        profile.spectrumSource = CompounderFactory.create(linkConfig);
        profile.colorSource = SignalTransformer.create(linkConfig);
        profile.pwSource = new BlockDataBuffer();
        profile.dopplerOverlay = new SettingsPacketBuilder();
        profile.scanConverter = new AveragingFilter(0);
        profileConfig.profile = profile;
        return profileConfig;
    }

    // Default profile of the TRANS_B set, with compound flag and multi-band processor
    ProbeConfig2 buildCompoundProfile(String gk) {
        BaseSettings.SignalConfig imgParams = new BaseSettings.SignalConfig();
        // Only this profile enables the signal block and sets clockMhz; startY is derived from
        // that same 31.68 clock value through GainUtil.convert.
        imgParams.startX = 100000f;
        imgParams.startY = GainUtil.convert(31.68f);
        imgParams.enabled = true;
        imgParams.clockMhz = 31.68f;
        imgParams.width = 192;
        imgParams.height = 512;
        // Per-band frequencies
        imgParams.gains[0] = 1.0E7f / 0.5f;
        imgParams.gains[1] = 1.0E7f / 1.0f;
        imgParams.gains[2] = 1.0E7f / 1.5f;
        imgParams.gains[3] = 1.0E7f / 2.5f;
        imgParams.levels[0] = 502;
        imgParams.levels[1] = 502;
        imgParams.levels[2] = 502;
        imgParams.levels[3] = 502;
        // Per-band depths
        imgParams.scales[0] = 20f;
        imgParams.scales[1] = 40f;
        imgParams.scales[2] = 60f;
        imgParams.scales[3] = 100f;
        imgParams.rate = 4.0E7f;
        // Per-band depth indices
        imgParams.delays[0] = 2;
        imgParams.delays[1] = 4;
        imgParams.delays[2] = 6;
        imgParams.delays[3] = 10;
        LookupTableBuilder tableBuilder = new LookupTableBuilder(5);
        imgParams.values = tableBuilder.build();
        BaseSettings.ChannelConfig pParams = new BaseSettings.ChannelConfig();
        pParams.mode = 0;
        pParams.count = 1;
        pParams.harmonicOffCurves[0][0] = 6f;
        pParams.harmonicOffCurves[1][0] = 10f;
        pParams.harmonicOffCurves[2][0] = 20f;
        pParams.harmonicOffCurves[3][0] = 30f;
        pParams.secondaryCount = 2;
        pParams.harmonicOnCurves[0][0] = 6f;
        pParams.harmonicOnCurves[1][0] = 10f;
        pParams.harmonicOnCurves[2][0] = 20f;
        pParams.harmonicOnCurves[3][0] = 30f;
        pParams.threshold = 7.5f;
        pParams.ratio = 10f;
        // The three select entries 0, 7 and -7 are written under selectMode 3.
        pParams.selectMode = 3;
        pParams.selectList[0] = 0;
        pParams.selectList[1] = 7;
        pParams.selectList[2] = -7;
        BaseSettings.BandConfig bParams = new BaseSettings.BandConfig();
        bParams.focusStart = 0;
        bParams.rows = 4;
        bParams.points[0] = 10f;
        bParams.points[1] = 15f;
        bParams.points[2] = 25f;
        bParams.points[3] = 35f;
        bParams.offsetA = 10;
        bParams.scaleA = 16;
        // 512 / 2 gives 256, unlike the 2/5 ratio used by the TRANS_A profiles.
        bParams.scaleB = imgParams.height / 2;
        bParams.scaleC = 16;
        bParams.scaleD = 64;
        bParams.binCount = 4;
        bParams.binTable[0] = 1250;
        bParams.binTable[1] = 2000;
        bParams.binTable[2] = 3200;
        bParams.binTable[3] = 4000;
        bParams.speechLevel = 5f;
        bParams.stageCount = 16;
        // valueCount and pathCount are both 5 and each is followed by the same five values 0, 7,
        // 12, -7, -12; the count must match the number of entries written.
        bParams.valueCount = 5;
        bParams.valueList[0] = 0;
        bParams.valueList[1] = 7;
        bParams.valueList[2] = 12;
        bParams.valueList[3] = -7;
        bParams.valueList[4] = -12;
        bParams.rowCount = 4;
        bParams.rowValues[0] = 10f;
        bParams.rowValues[1] = 15f;
        bParams.rowValues[2] = 25f;
        bParams.rowValues[3] = 35f;
        // The last four ranges are the first four doubled: 1250, 2000, 3200, 4000 become 2500,
        // 4000, 6400, 8000.
        bParams.channelCount = 8;
        bParams.channelRanges[0] = 1250;
        bParams.channelRanges[1] = 2000;
        bParams.channelRanges[2] = 3200;
        bParams.channelRanges[3] = 4000;
        bParams.channelRanges[4] = 2500;
        bParams.channelRanges[5] = 4000;
        bParams.channelRanges[6] = 6400;
        bParams.channelRanges[7] = 8000;
        bParams.channelScale = 8;
        bParams.focusDepth = 5f;
        bParams.pathCount = 5;
        bParams.pathAngles[0] = 0;
        bParams.pathAngles[1] = 7;
        bParams.pathAngles[2] = 12;
        bParams.pathAngles[3] = -7;
        bParams.pathAngles[4] = -12;
        bParams.depthCount = 3;
        bParams.weights[0] = 255;
        bParams.weights[1] = 128;
        bParams.weights[2] = 64;
        bParams.enabled = true;
        bParams.compressEnabled = true;
        BaseSettings imageConfig = new ProfileBuilder();
        imageConfig.signal = imgParams;
        imageConfig.signalEnabled = true;
        imageConfig.channel = pParams;
        imageConfig.extended = true;
        imageConfig.band = bParams;
        imageConfig.main = true;
        ProbeConfig2 profileConfig = imageConfig.build(gk);
        // Switch on the compound item's flag if the profile has one
        ScanItem compound = (ScanItem) profileConfig.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());
        if (compound != null && compound.resolveVisible() != null) {
            CompoundScanItem compoundItem = (CompoundScanItem) compound.resolveVisible();
            compoundItem.setFlagAndNotify(true);
        }
        FrameProcessor profile = new FrameProcessor();
        profile.imageSource = ModeTable2.create(imgParams.height, imgParams.width, 32);
        // Only lanes is set here; the other link fields keep whatever the LinkConfig constructor
        // gives them and configure is not called.
        LinkConfig linkConfig = new LinkConfig();
        linkConfig.lanes = 2;
        profile.spectrumSource = CompounderFactory.create(linkConfig);
        profile.colorSource = SignalTransformer.create(linkConfig);
        profile.pwSource = new BlockDataBuffer();
        profile.dopplerOverlay = new SettingsPacketBuilder();
        profile.scanConverter = new AveragingFilter(1);
        // One value per band: 770000 divided by the band frequency
        float[] depthsF = new float[4];
        // The bound of 4 matches the four gains set above. Example: gains[0] = 2.0E7 gives 0.0385,
        // gains[1] = 1.0E7 gives 0.077, gains[3] = 4.0E6 gives 0.1925.
        for (int i = 0; i < 4; i++) {
            depthsF[i] = (float) (770000.0d / imgParams.gains[i]);
        }
        profile.processor = new MultiBandProcessor(imgParams.width, imgParams.height, imgParams.startX, imgParams.startY, 7f, depthsF, 1f);
        profileConfig.profile = profile;
        return profileConfig;
    }

    // TRANS_A set: default and built-in PA profiles behind a selector
    ProbeNode buildProbeSet(String prefix) {
        // Profile keys are the set prefix plus a scan-mode name, and the same mode names label the
        // graphs attached to the linker below, tying each profile to its switch target.
        String key = prefix + "." + ProbeConfig2.ScanMode.DEFAULT.toString();
        String key1 = prefix + "." + ProbeConfig2.ScanMode.BUILD_IN_PA.toString();
        ProbeConfig2 probeDefault = buildWifiProfile(key);
        ProbeConfig2 buildInProbe = buildAltProfile(key1);
        NodeGraph buildInSetting = probeDefault.config;
        NodeGraph buildInSetting2 = buildInProbe.config;
        List configs = new ArrayList();
        configs.add(probeDefault);
        configs.add(buildInProbe);
        // The first flag is true here and false for the TRANS_B selector; both receive the profile
        // list in the order default, PA.
        ScanItem scanItem = new ChainProcessor(true, false, configs, false);
        ChainLinker buildGroup = new ChainLinker();
        buildGroup.attach(buildInSetting, ProbeConfig2.ScanMode.DEFAULT.toString());
        buildGroup.attach(buildInSetting2, ProbeConfig2.ScanMode.BUILD_IN_PA.toString());
        // The linker observes the selector, so a change of selected profile switches the attached
        // graph.
        scanItem.addObserver(buildGroup);
        NodeGraph buildInSettings = NodeGraph.fromNodes(scanItem);
        // The node keeps the prefix, the graph containing only the selector, and both profiles.
        return new ProbeNode(prefix, buildInSettings, probeDefault, buildInProbe);
    }

    // TRANS_B set: a single default profile
    ProbeNode buildTransSet(String prefix) {
        // String concatenation calls toString on the enum, so this key has the same form as those
        // built with an explicit toString in buildProbeSet.
        ProbeConfig2 defaultConfig = buildCompoundProfile(prefix + "." + ProbeConfig2.ScanMode.DEFAULT);
        NodeGraph kernel = defaultConfig.config;
        List configs = new ArrayList();
        configs.add(defaultConfig);
        ScanItem scanItem = new ChainProcessor(false, false, configs, false);
        ChainLinker buildGroup = new ChainLinker();
        buildGroup.attach(kernel, ProbeConfig2.ScanMode.DEFAULT.toString());
        scanItem.addObserver(buildGroup);
        NodeGraph buildInSettings = NodeGraph.fromNodes(scanItem);
        // Only one profile is passed, so this set's selector has a single choice.
        return new ProbeNode(prefix, buildInSettings, defaultConfig);
    }
}
