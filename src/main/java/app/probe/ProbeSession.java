/*
 * Describes a two-channel wireless probe. The constructor derives its code and letter from the
 * identifier, builds a B-mode channel and a Doppler channel, and assembles a top-level pipeline
 * over them. Each channel wraps a ProbeConfig2 whose settings and frame-processing chain are
 * filled by buildImagingConfig or buildColorConfig. createSession gives each new UltrasoundDevice
 * its own pipeline and ItemRegistry, plus a frame profile carrying GainCurve. buildPipeline reads
 * this.probes, so the probe list has to exist before it runs.
 */
package app.probe;

class ProbeSession extends BaseDevice {

    ProbeSession(String identifier) {
        // The identifier needs a space: the letter is the character right after it and the code is
        // built from the text starting three characters after it, so "ab cdefg" gives letter 'c'
        // and code "WXPFG".
        int separatorIndex = identifier.indexOf(" ");
        this.code = ("WXP" + identifier.substring(separatorIndex + 3)).toUpperCase();
        this.model = "SX-6C";
        this.letter = identifier.charAt(separatorIndex + 1);
        this.name = identifier;
        BaseDevice.ProbeType probeType = BaseDevice.ProbeType.PROBE_WIFI;
        // Session keys take the form probeType.suffix.slot, one per transducer slot; each channel
        // builder later extends its key into a profile key.
        String transASessionKey = probeType.toString() + "." + getSuffix() + "." + ChainSlot.TRANS_A.toString();
        String transBSessionKey = probeType.toString() + "." + getSuffix() + "." + ChainSlot.TRANS_B.toString();
        // Index 0 holds the B-mode channel and index 1 the Doppler channel; buildPipeline reads
        // them by these positions.
        ProbeNode probeA = buildBModeChannel(transASessionKey);
        ProbeNode probeB = buildDopplerChannel(transBSessionKey);
        this.probes = new java.util.ArrayList();
        this.probes.add(probeA);
        this.probes.add(probeB);
        // Must come after the probes list is filled, since buildPipeline reads probes 0 and 1 and
        // extracts the id from name.
        this.pipeline = buildPipeline();
    }

    // Gain offset per focus zone, derived from the sample's control bits.
    static class GainCurve implements GainFunction {
        /**
         * Zone 0 reads bits 4 to 6 of sampleIndex: 0x15 gives 1 and +7 dB, 0x25 gives 2 and -7 dB,
         * any other pattern 0. Zone 1 matches only 0x81 (+7) and 0x83 (-7). Every other zone
         * returns 0.
         */
        @Override
        public float gainAt(int focusZone, int sampleIndex) {
            float gainDb = 0.0f;
            if (focusZone == 0) {
                byte zoneBits = (byte) ((sampleIndex & 0x70) >> 4);
                if (zoneBits == 1) {
                    gainDb = 7.0f;
                } else if (zoneBits == 2) {
                    gainDb = -7.0f;
                }
            } else if (focusZone == 1) {
                if (sampleIndex == 0x81) {
                    gainDb = 7.0f;
                } else if (sampleIndex == 0x83) {
                    gainDb = -7.0f;
                }
            }
            return gainDb;
        }
    }

    @Override
    public Channel createSession(MessageCodec messageCodec) {
        // The session gets a new top-level graph and registry, but the probe chains inside it are
        // the ones stored in this.probes, so they are shared with this.pipeline and with other
        // sessions.
        UltrasoundDevice session = new UltrasoundDevice(messageCodec);
        NodeGraph pipeline = buildPipeline();
        session.setSettingsManager(ItemRegistry.forPipeline(pipeline));
        // The profile from ProfileFactory has its gain function replaced before it is handed to
        // the session.
        ConfigHolder configHolder = ProfileFactory.create();
        configHolder.gainFunction = new GainCurve();
        session.setDataPipe(configHolder);
        session.device = this;
        return session;
    }

    @Override
    public MessageCodec createStatus() {
        return new CodecDefault();
    }

    /**
     * Builds a graph of a channel set, a live switch and a compound front end, in that order, with
     * the front end's collector attaching both probe chains under their slot names.
     */
    NodeGraph buildPipeline() {
        boolean phantomPower = false;
        // Phantom power is off here, and the same flag is passed to the ChannelSet below.
        ScanItem compound = new BeamformerFrontEnd(phantomPower, true, this.probes, 0);
        ChainCollector collector = new ChainCollector();
        // The collector is registered as an observer before the chains are attached to it.
        compound.addObserver(collector);
        NodeGraph chainA = ((ProbeNode) this.probes.get(0)).config;
        NodeGraph chainB = ((ProbeNode) this.probes.get(1)).config;
        collector.attach(chainA, ChainSlot.TRANS_A.toString());
        collector.attach(chainB, ChainSlot.TRANS_B.toString());
        LiveSwitch liveSwitch = new LiveSwitch(true, true, false);
        // extractId reads this.name, which the constructor sets before calling this method.
        return NodeGraph.fromNodes(new ChannelSet(true, phantomPower, Setting.WifiModule.WIFI_MODUAL_BM23.toString(), BaseDevice.extractId(this.name)), liveSwitch, compound);
    }

    /**
     * Builds the B-mode profile: one 512 by 128 signal block with four focus entries,
     * single-column harmonic curves, and a frame processor with one image table whose processor is
     * left unset, unlike buildColorConfig.
     */
    ProbeConfig2 buildImagingConfig(String profileKey) {
        float expScale = 1.0471976f;
        boolean enable = false;

        BaseSettings.SignalConfig signalConfig = new BaseSettings.SignalConfig();
        signalConfig.startX = 60.0f;
        signalConfig.startY = expScale;
        signalConfig.enabled = enable;
        // width is used below as the image-table width, and height both as table height and for
        // scaleB.
        signalConfig.width = 128;
        signalConfig.height = 512;
        // Each gain equals 4.0E8 divided by its scale, that is ten times rate over scale: 4.0E8 /
        // 90 ≈ 4.4444445E6 and 4.0E8 / 300 ≈ 1.3333334E6.
        signalConfig.gains[0] = 4.4444445E06f;
        signalConfig.gains[1] = 2.5E06f;
        signalConfig.gains[2] = 1.6666666E06f;
        signalConfig.gains[3] = 1.3333334E06f;
        signalConfig.levels[0] = 512;
        signalConfig.levels[1] = 512;
        signalConfig.levels[2] = 512;
        signalConfig.levels[3] = 512;
        signalConfig.scales[0] = 90.0f;
        signalConfig.scales[1] = 160.0f;
        signalConfig.scales[2] = 240.0f;
        signalConfig.scales[3] = 300.0f;
        signalConfig.rate = 4.0E7f;
        // Each delay is one tenth of the matching scale: 90, 160, 240 and 300 give 9, 16, 24 and
        // 30.
        signalConfig.delays[0] = 9;
        signalConfig.delays[1] = 16;
        signalConfig.delays[2] = 24;
        signalConfig.delays[3] = 30;
        signalConfig.values = new LookupTableBuilder(5).build();

        BaseSettings.ChannelConfig channelConfig = new BaseSettings.ChannelConfig();
        // count 1 matches the single column filled in each curve table, and selectMode equals the
        // number of selectList entries set, here one.
        channelConfig.mode = 1;
        channelConfig.count = 1;
        // These curve values repeat bandConfig.points and rowValues (20, 60, 100, 140).
        channelConfig.harmonicOffCurves[0][0] = 20.0f;
        channelConfig.harmonicOffCurves[1][0] = 60.0f;
        channelConfig.harmonicOffCurves[2][0] = 100.0f;
        channelConfig.harmonicOffCurves[3][0] = 140.0f;
        channelConfig.secondaryCount = 1;
        channelConfig.harmonicOnCurves[0][0] = 20.0f;
        channelConfig.harmonicOnCurves[1][0] = 60.0f;
        channelConfig.harmonicOnCurves[2][0] = 100.0f;
        channelConfig.harmonicOnCurves[3][0] = 140.0f;
        channelConfig.selectMode = 1;
        channelConfig.selectList[0] = 0;
        channelConfig.threshold = 3.2f;
        channelConfig.ratio = 5.0f;

        BaseSettings.BandConfig bandConfig = new BaseSettings.BandConfig();
        bandConfig.focusStart = 1;
        bandConfig.rows = 4;
        bandConfig.points[0] = 20.0f;
        bandConfig.points[1] = 60.0f;
        bandConfig.points[2] = 100.0f;
        bandConfig.points[3] = 140.0f;
        bandConfig.offsetA = 20;
        bandConfig.scaleA = 16;
        // Integer division: 512 * 2 / 5 = 1024 / 5 = 204.
        bandConfig.scaleB = (signalConfig.height * 2) / 5;
        bandConfig.scaleC = 16;
        bandConfig.scaleD = 64;
        // Each count field here equals the number of entries set in the array after it: four bins,
        // three values, four rows, four channels, three paths and three weights.
        bandConfig.binCount = 4;
        bandConfig.binTable[0] = 800;
        bandConfig.binTable[1] = 1250;
        bandConfig.binTable[2] = 1600;
        bandConfig.binTable[3] = 2500;
        bandConfig.speechLevel = 2.5f;
        bandConfig.stageCount = 16;
        // valueList and pathAngles hold the same offsets, 0, 12 and -12.
        bandConfig.valueCount = 3;
        bandConfig.valueList[0] = 0;
        bandConfig.valueList[1] = 12;
        bandConfig.valueList[2] = -12;
        bandConfig.rowCount = 4;
        bandConfig.rowValues[0] = 20.0f;
        bandConfig.rowValues[1] = 60.0f;
        bandConfig.rowValues[2] = 100.0f;
        bandConfig.rowValues[3] = 140.0f;
        bandConfig.channelCount = 4;
        bandConfig.channelRanges[0] = 1250;
        bandConfig.channelRanges[1] = 1600;
        bandConfig.channelRanges[2] = 2000;
        bandConfig.channelRanges[3] = 2500;
        bandConfig.channelScale = 8;
        bandConfig.focusDepth = 2.5f;
        bandConfig.pathCount = 3;
        bandConfig.pathAngles[0] = 0;
        bandConfig.pathAngles[1] = 12;
        bandConfig.pathAngles[2] = -12;
        bandConfig.depthCount = 3;
        bandConfig.weights[0] = 255;
        bandConfig.weights[1] = 128;
        bandConfig.weights[2] = 64;
        bandConfig.enabled = true;
        bandConfig.compressEnabled = true;

        // The three sub-configs are attached and their flags raised before build turns them into a
        // ProbeConfig2 under profileKey.
        BaseSettings settings = new ProfileBuilder();
        settings.signal = signalConfig;
        settings.signalEnabled = true;
        settings.channel = channelConfig;
        settings.extended = true;
        settings.band = bandConfig;
        settings.main = true;

        ProbeConfig2 probeConfig = settings.build(profileKey);
        FrameProcessor pipeHolder2 = new FrameProcessor();

        // A single table sized 512 by 128 with 32 passed through, in contrast to the per-mode
        // tables of buildColorConfig.
        ModeTable2 imageTables = ModeTable2.create(signalConfig.height, signalConfig.width, 32);
        pipeHolder2.imageSource = imageTables;
        LinkConfig linkConfig = new LinkConfig();
        linkConfig.lanes = 2;
        linkConfig.channels = 2;
        // The link is configured and left disabled, as enable is false; the same link config feeds
        // both the spectrum and color sources.
        linkConfig.configure(enable, -1);
        linkConfig.enabled = enable;
        pipeHolder2.spectrumSource = CompounderFactory.create(linkConfig);
        pipeHolder2.colorSource = SignalTransformer.create(linkConfig);
        pipeHolder2.pwSource = new BlockDataBuffer();
        pipeHolder2.dopplerOverlay = new SettingsPacketBuilder();
        // AveragingFilter gets 0 here and 1 in buildColorConfig.
        pipeHolder2.scanConverter = new AveragingFilter(0);
        // The frame processor is stored on the config, which the channel builder then wraps in a
        // ProbeNode.
        probeConfig.profile = pipeHolder2;
        return probeConfig;
    }

    /**
     * Builds the Doppler-channel profile: like buildImagingConfig but with two-column harmonic
     * curves, a harmonic block, the compound flag set, per-mode image tables and a compounder that
     * binds decoders to scan modes.
     */
    ProbeConfig2 buildColorConfig(String profileKey) {
        boolean multiLineEnabled = true;

        BaseSettings.SignalConfig signalConfig = new BaseSettings.SignalConfig();
        signalConfig.startX = 100000.0f;
        // startY is derived from the same 38.400002 value that is stored as clockMhz below.
        signalConfig.startY = GainUtil.convert(38.400002f);
        signalConfig.enabled = multiLineEnabled;
        signalConfig.clockMhz = 38.400002f;
        signalConfig.width = 128;
        signalConfig.height = 512;
        // Same rule as in buildImagingConfig: each gain is 4.0E8 over its scale, so 4.0E8 / 20 =
        // 2E07 and 4.0E8 / 100 = 4E06; the delays are again the scales divided by ten.
        signalConfig.gains[0] = 2E07f;
        signalConfig.gains[1] = 1E07f;
        signalConfig.gains[2] = 6.6666665E06f;
        signalConfig.gains[3] = 4E06f;
        signalConfig.levels[0] = 502;
        signalConfig.levels[1] = 502;
        signalConfig.levels[2] = 502;
        signalConfig.levels[3] = 502;
        signalConfig.scales[0] = 20.0f;
        signalConfig.scales[1] = 40.0f;
        signalConfig.scales[2] = 60.0f;
        signalConfig.scales[3] = 100.0f;
        signalConfig.rate = 4.0E7f;
        signalConfig.delays[0] = 2;
        signalConfig.delays[1] = 4;
        signalConfig.delays[2] = 6;
        signalConfig.delays[3] = 10;
        signalConfig.values = new LookupTableBuilder(5).build();

        BaseSettings.ChannelConfig channelConfig = new BaseSettings.ChannelConfig();
        channelConfig.mode = 0;
        // count 2 matches the two columns filled per row in both curve tables, and selectMode 3
        // matches the three selectList entries.
        channelConfig.count = 2;
        channelConfig.harmonicOffCurves[0][0] = 6.0f;
        channelConfig.harmonicOffCurves[0][1] = 15.0f;
        channelConfig.harmonicOffCurves[1][0] = 9.0f;
        channelConfig.harmonicOffCurves[1][1] = 20.0f;
        channelConfig.harmonicOffCurves[2][0] = 12.0f;
        channelConfig.harmonicOffCurves[2][1] = 25.0f;
        channelConfig.harmonicOffCurves[3][0] = 15.0f;
        channelConfig.harmonicOffCurves[3][1] = 30.0f;
        channelConfig.secondaryCount = 2;
        channelConfig.harmonicOnCurves[0][0] = 4.0f;
        channelConfig.harmonicOnCurves[0][1] = 9.0f;
        channelConfig.harmonicOnCurves[1][0] = 9.0f;
        channelConfig.harmonicOnCurves[1][1] = 15.0f;
        channelConfig.harmonicOnCurves[2][0] = 9.0f;
        channelConfig.harmonicOnCurves[2][1] = 20.0f;
        channelConfig.harmonicOnCurves[3][0] = 12.0f;
        channelConfig.harmonicOnCurves[3][1] = 25.0f;
        channelConfig.threshold = 7.5f;
        channelConfig.ratio = 10.0f;
        channelConfig.selectMode = 3;
        channelConfig.selectList[0] = 0;
        channelConfig.selectList[1] = 7;
        channelConfig.selectList[2] = -7;

        BaseSettings.BandConfig bandConfig = new BaseSettings.BandConfig();
        bandConfig.focusStart = 0;
        bandConfig.rows = 4;
        bandConfig.points[0] = 6.0f;
        bandConfig.points[1] = 12.0f;
        bandConfig.points[2] = 20.0f;
        bandConfig.points[3] = 25.0f;
        bandConfig.offsetA = 10;
        bandConfig.scaleA = 16;
        // 512 / 2 = 256.
        bandConfig.scaleB = signalConfig.height / 2;
        bandConfig.scaleC = 16;
        bandConfig.scaleD = 64;
        bandConfig.binCount = 4;
        // binTable repeats channelRanges 0 to 3, and channelRanges 4 to 7 double them, so 1250
        // becomes 2500 and 4000 becomes 8000.
        bandConfig.binTable[0] = 1250;
        bandConfig.binTable[1] = 2000;
        bandConfig.binTable[2] = 3200;
        bandConfig.binTable[3] = 4000;
        bandConfig.speechLevel = 6.6666665f;
        bandConfig.stageCount = 16;
        // valueCount, channelCount, sampleCount, pathCount and depthCount each equal the entries
        // filled after them: 5, 8, 4, 5 and 3.
        bandConfig.valueCount = 5;
        bandConfig.valueList[0] = 0;
        bandConfig.valueList[1] = 7;
        bandConfig.valueList[2] = 12;
        bandConfig.valueList[3] = -7;
        bandConfig.valueList[4] = -12;
        bandConfig.rowCount = 4;
        bandConfig.rowValues[0] = 6.0f;
        bandConfig.rowValues[1] = 12.0f;
        bandConfig.rowValues[2] = 20.0f;
        bandConfig.rowValues[3] = 25.0f;
        bandConfig.channelCount = 8;
        bandConfig.channelRanges[0] = 1250;
        bandConfig.channelRanges[1] = 2000;
        bandConfig.channelRanges[2] = 3200;
        bandConfig.channelRanges[3] = 4000;
        bandConfig.channelRanges[4] = 2500;
        bandConfig.channelRanges[5] = 4000;
        bandConfig.channelRanges[6] = 6400;
        bandConfig.channelRanges[7] = 8000;
        bandConfig.channelScale = 8;
        bandConfig.focusDepth = 6.6666665f;
        bandConfig.sampleCount = 4;
        bandConfig.samples[0] = 5.0f;
        bandConfig.samples[1] = 5.0f;
        bandConfig.samples[2] = 5.0f;
        bandConfig.samples[3] = 4.4444447f;
        bandConfig.pathCount = 5;
        bandConfig.pathAngles[0] = 0;
        bandConfig.pathAngles[1] = 7;
        bandConfig.pathAngles[2] = 12;
        bandConfig.pathAngles[3] = -7;
        bandConfig.pathAngles[4] = -12;
        bandConfig.depthCount = 3;
        bandConfig.weights[0] = 255;
        bandConfig.weights[1] = 128;
        bandConfig.weights[2] = 64;
        bandConfig.enabled = true;
        bandConfig.compressEnabled = true;

        BaseSettings.HarmonicConfig harmonicConfig = new BaseSettings.HarmonicConfig();
        // baseFreq 256 is reused below as the width of the harmonic decoder.
        harmonicConfig.baseFreq = 256;
        harmonicConfig.harmonicFreq = 128;
        harmonicConfig.step = 32;
        harmonicConfig.pulseFreq = 128;
        harmonicConfig.powerStep = 32;

        BaseSettings settings = new ProfileBuilder();
        settings.signal = signalConfig;
        settings.signalEnabled = true;
        settings.channel = channelConfig;
        settings.extended = true;
        settings.band = bandConfig;
        settings.main = true;
        settings.harmonic = harmonicConfig;
        settings.noiseFlag = true;

        // The build must come first, since the compound node is looked up in the graph it
        // produces.
        ProbeConfig2 probeConfig = settings.build(profileKey);
        ScanItem compoundItem = (ScanItem) probeConfig.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());
        // The node is acted on only when it exists and resolveVisible returns non-null; that
        // result must be a CompoundScanItem for the cast.
        if (compoundItem != null && compoundItem.resolveVisible() != null) {
            ((CompoundScanItem) compoundItem.resolveVisible()).setFlagAndNotify(true);
        }

        FrameProcessor pipeHolder = new FrameProcessor();
        ModeTable2 imageTables = new ModeTable2();
        // The B and BM tables are 256 wide, matching harmonicConfig.baseFreq used by the decoder
        // registered for those modes below. BC, BP and BD use channelCount (128), matching the
        // default decoder.
        imageTables.addMode(Setting.ScanMode.MODE_B.toString(), signalConfig.height, 256, 0);
        imageTables.addMode(Setting.ScanMode.MODE_BM.toString(), signalConfig.height, 256, 0);
        imageTables.addMode(Setting.ScanMode.MODE_BC.toString(), signalConfig.height, signalConfig.width, 32);
        imageTables.addMode(Setting.ScanMode.MODE_BP.toString(), signalConfig.height, signalConfig.width, 32);
        imageTables.addMode(Setting.ScanMode.MODE_BD.toString(), signalConfig.height, signalConfig.width, 32);

        pipeHolder.imageSource = imageTables;
        LinkConfig linkConfig = new LinkConfig();
        linkConfig.lanes = 2;
        linkConfig.channels = 2;
        // Same disabled link setup as in buildImagingConfig, with false passed directly.
        linkConfig.configure(false, -1);
        linkConfig.enabled = false;
        pipeHolder.spectrumSource = CompounderFactory.create(linkConfig);
        pipeHolder.colorSource = SignalTransformer.create(linkConfig);
        pipeHolder.pwSource = new BlockDataBuffer();
        pipeHolder.dopplerOverlay = new SettingsPacketBuilder();
        // The argument is 1 here, while buildImagingConfig passes 0.
        pipeHolder.scanConverter = new AveragingFilter(1);

        // Only this builder sets a processor on the frame profile; buildImagingConfig leaves it
        // unset.
        MasterCompounder compounder = new MasterCompounder();
        float[] clockScales = new float[4];
        for (int i = 0; i < 4; i++) {
            // Ratios of 770000 to each gain: 770000 / 2E07 = 0.0385, / 1E07 = 0.077, /
            // 6.6666665E06 ≈ 0.1155 and / 4E06 = 0.1925.
            clockScales[i] = (float) (770000.0 / ((double) signalConfig.gains[i]));
        }

        // Both decoders share height, start values, clock scales and the fixed 7.0 and 1.0
        // arguments; they differ only in width, 128 for scanDecoder and baseFreq 256 for
        // harmonicDecoder.
        MultiBandProcessor scanDecoder = new MultiBandProcessor(
                signalConfig.width, signalConfig.height, signalConfig.startX,
                signalConfig.startY, 7.0f, clockScales, 1.0f);
        MultiBandProcessor harmonicDecoder = new MultiBandProcessor(
                harmonicConfig.baseFreq, signalConfig.height, signalConfig.startX,
                signalConfig.startY, 7.0f, clockScales, 1.0f);

        // registerDefault takes scanDecoder, while register binds harmonicDecoder only to the B
        // and BM mode names.
        compounder.registerDefault(scanDecoder);
        compounder.register(harmonicDecoder, Setting.ScanMode.MODE_B.toString());
        compounder.register(harmonicDecoder, Setting.ScanMode.MODE_BM.toString());

        pipeHolder.processor = compounder;
        probeConfig.profile = pipeHolder;
        return probeConfig;
    }

    /**
     * Wraps the imaging profile in a single-profile ChainProcessor whose linker attaches the
     * feature graph under the default mode name, and returns it as a ProbeNode keyed by
     * sessionKey.
     */
    ProbeNode buildBModeChannel(String sessionKey) {
        // The profile key is the session key, a dot, then the default mode's string.
        String profileKey = sessionKey + "." + ProbeConfig2.ScanMode.DEFAULT.toString();
        ProbeConfig2.ScanMode.BUILD_IN_PA.toString();
        ProbeConfig2 probeConfig = buildImagingConfig(profileKey);
        NodeGraph features = probeConfig.config;
        java.util.List profiles = new java.util.ArrayList();
        profiles.add(probeConfig);
        // The first flag is true here and false for the Doppler channel; the other flags are false
        // in both.
        ScanItem chainProcessor = new ChainProcessor(true, false, profiles, false);
        ChainLinker chainLinker = new ChainLinker();
        chainLinker.attach(features, ProbeConfig2.ScanMode.DEFAULT.toString());
        chainProcessor.addObserver(chainLinker);
        // The feature graph is not a node of this chain; it is attached to the linker observing
        // the processor.
        NodeGraph chain = NodeGraph.fromNodes(chainProcessor);
        return new ProbeNode(sessionKey, chain, probeConfig);
    }

    /**
     * Same assembly as buildBModeChannel around buildColorConfig, with the ChainProcessor's first
     * flag false.
     */
    ProbeNode buildDopplerChannel(String sessionKey) {
        // String concatenation calls toString on the enum, so the key has the same form as in
        // buildBModeChannel.
        String profileKey = sessionKey + "." + ProbeConfig2.ScanMode.DEFAULT;
        ProbeConfig2 probeConfig = buildColorConfig(profileKey);
        NodeGraph features = probeConfig.config;
        java.util.List profiles = new java.util.ArrayList();
        profiles.add(probeConfig);
        ScanItem chainProcessor = new ChainProcessor(false, false, profiles, false);
        ChainLinker chainLinker = new ChainLinker();
        chainLinker.attach(features, ProbeConfig2.ScanMode.DEFAULT.toString());
        chainProcessor.addObserver(chainLinker);
        NodeGraph chain = NodeGraph.fromNodes(chainProcessor);
        return new ProbeNode(sessionKey, chain, probeConfig);
    }
}
