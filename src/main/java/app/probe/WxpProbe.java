/*
 * Defines a wireless probe device with two transports. The first, built by buildDualTransport, has
 * two scan configurations (DEFAULT and BUILD_IN_PA). The second, built by buildSingleTransport,
 * has one. The constructor adds them to this.probes in that order before calling buildPipeline,
 * which reads index 0 as TRANS_A and index 1 as TRANS_B. The three config builders share one
 * pattern: they fill the signal, channel and band setting blocks, build a named ProbeConfig2, and
 * attach a FrameProcessor. They differ mainly in the numeric tables, the LinkConfig setup, the
 * mode table and the averaging filter argument. createSession pairs the codec with a fresh
 * pipeline registry and ModeGainCurve.
 */
package app.probe;

import java.util.ArrayList;

class WxpProbe extends BaseDevice {

    /**
     * Returns a nonzero gain only for mode 1: 7 for code 129 and -7 for code 131. Every other mode
     * or code gives 0.
     */
    static class ModeGainCurve implements GainFunction {
        ModeGainCurve() {
        }

        @Override
        public float gainAt(int mode, int code) {
            if (mode == 1) {
                if (code == 129) {
                    return 7.0f;
                }
                if (code == 131) {
                    return -7.0f;
                }
            }
            return 0.0f;
        }
    }

    /**
     * Parses the name the same way as WhpProbe: for "Probe C-60", indexOf is 5, the code becomes
     * "WXP60" and the letter 'C'. A name that is too short after the space throws
     * StringIndexOutOfBoundsException.
     */
    WxpProbe(String deviceName) {
        int indexOf = deviceName.indexOf(" ");
        this.code = ("WXP" + deviceName.substring(indexOf + 3)).toUpperCase();
        this.model = "SX-2CH";
        this.letter = deviceName.charAt(indexOf + 1);
        this.name = deviceName;
        BaseDevice.ProbeType probeType = BaseDevice.ProbeType.PROBE_WIFI;
        // The two transport names differ only in their last slot part, which later becomes the
        // attach key in buildPipeline.
        String transAName = probeType.toString() + "." + getSuffix() + "." + ChainSlot.TRANS_A.toString();
        String transBName = probeType.toString() + "." + getSuffix() + "." + ChainSlot.TRANS_B.toString();
        ProbeNode buildDualTransport = buildDualTransport(transAName);
        ProbeNode buildSingleTransport = buildSingleTransport(transBName);
        ArrayList arrayList = new ArrayList();
        this.probes = arrayList;
        // The insertion order is fixed: buildPipeline attaches index 0 as TRANS_A and index 1 as
        // TRANS_B, so reordering these calls would swap the slot bindings.
        arrayList.add(buildDualTransport);
        this.probes.add(buildSingleTransport);
        // Runs last because buildPipeline reads both entries of this.probes.
        this.pipeline = buildPipeline();
    }

    @Override
    public Channel createSession(MessageCodec messageCodec) {
        UltrasoundDevice ultrasoundDevice = new UltrasoundDevice(messageCodec);
        // Each session gets a newly built top-level graph over the same probe list, not
        // this.pipeline.
        ultrasoundDevice.setSettingsManager(ItemRegistry.forPipeline(buildPipeline()));
        // This device takes its holder from ProfileFactory, where WhpProbe uses
        // UsbResponseFactory.
        ConfigHolder create = ProfileFactory.create();
        create.gainFunction = new ModeGainCurve();
        ultrasoundDevice.setDataPipe(create);
        ultrasoundDevice.device = this;
        return ultrasoundDevice;
    }

    @Override
    public MessageCodec createStatus() {
        return new CodecDefault();
    }

    public NodeGraph buildPipeline() {
        // The front end receives the whole two-element probe list with a starting index of 0.
        BeamformerFrontEnd beamformerFrontEnd = new BeamformerFrontEnd(false, true, this.probes, 0);
        ChainCollector chainCollector = new ChainCollector();
        beamformerFrontEnd.addObserver(chainCollector);
        NodeGraph nodeGraph = ((ProbeNode) this.probes.get(0)).config;
        // This needs this.probes to hold at least two entries, which the constructor provides;
        // with fewer, List.get throws IndexOutOfBoundsException.
        NodeGraph nodeGraph2 = ((ProbeNode) this.probes.get(1)).config;
        chainCollector.attach(nodeGraph, ChainSlot.TRANS_A.toString());
        chainCollector.attach(nodeGraph2, ChainSlot.TRANS_B.toString());
        // extractId derives the channel set's id from the full device name.
        return NodeGraph.fromNodes(new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(), extractId(this.name)), new LiveSwitch(true, true, false), beamformerFrontEnd);
    }

    /**
     * Builds the DEFAULT-mode config for the first transport. It uses a single select entry, a
     * single value and a single path at 0, with four channel ranges and a disabled LinkConfig.
     */
    ProbeConfig2 buildDefaultConfig(String name) {
        BaseSettings.SignalConfig radioParams = new BaseSettings.SignalConfig();
        radioParams.startX = 60.0f;
        radioParams.startY = 1.0471976f;
        radioParams.enabled = false;
        radioParams.width = 128;
        radioParams.height = 512;
        // As in WhpProbe, each gains entry equals rate / delays[i]: 4.0E7 divided by 9, 16, 24 and
        // 31 gives 4444444.5, 2500000, 1666666.6 and 1290322.6. Any change to a delay needs the
        // matching gain recomputed.
        radioParams.gains[0] = 4444444.5f;
        radioParams.gains[1] = 2500000.0f;
        radioParams.gains[2] = 1666666.6f;
        radioParams.gains[3] = 1290322.6f;
        radioParams.levels[0] = 512;
        radioParams.levels[1] = 512;
        radioParams.levels[2] = 512;
        radioParams.levels[3] = 512;
        radioParams.scales[0] = 90.0f;
        radioParams.scales[1] = 160.0f;
        radioParams.scales[2] = 240.0f;
        radioParams.scales[3] = 305.0f;
        radioParams.rate = 4.0E7f;
        radioParams.delays[0] = 9;
        radioParams.delays[1] = 16;
        radioParams.delays[2] = 24;
        radioParams.delays[3] = 31;
        radioParams.values = new LookupTableBuilder(5).build();
        BaseSettings.ChannelConfig exposureSettings = new BaseSettings.ChannelConfig();
        exposureSettings.mode = 1;
        exposureSettings.count = 1;
        exposureSettings.harmonicOffCurves[0][0] = 20.0f;
        exposureSettings.harmonicOffCurves[1][0] = 50.0f;
        exposureSettings.harmonicOffCurves[2][0] = 70.0f;
        exposureSettings.harmonicOffCurves[3][0] = 100.0f;
        exposureSettings.secondaryCount = 1;
        exposureSettings.harmonicOnCurves[0][0] = 40.0f;
        exposureSettings.harmonicOnCurves[1][0] = 60.0f;
        exposureSettings.harmonicOnCurves[2][0] = 80.0f;
        exposureSettings.harmonicOnCurves[3][0] = 100.0f;
        // selectMode 1 goes with the single selectList entry set below.
        exposureSettings.selectMode = 1;
        exposureSettings.selectList[0] = 0;
        exposureSettings.threshold = 3.2f;
        exposureSettings.ratio = 4.0f;
        BaseSettings.BandConfig bufferParams = new BaseSettings.BandConfig();
        bufferParams.focusStart = 1;
        bufferParams.rows = 4;
        bufferParams.points[0] = 30.0f;
        bufferParams.points[1] = 50.0f;
        bufferParams.points[2] = 70.0f;
        bufferParams.points[3] = 100.0f;
        bufferParams.offsetA = 20;
        bufferParams.scaleA = 16;
        // Integer arithmetic: 512 * 2 = 1024, and 1024 / 5 truncates to 204.
        bufferParams.scaleB = (radioParams.height * 2) / 5;
        bufferParams.scaleC = 16;
        bufferParams.scaleD = 64;
        bufferParams.binCount = 4;
        bufferParams.binTable[0] = 1250;
        bufferParams.binTable[1] = 1600;
        bufferParams.binTable[2] = 2500;
        bufferParams.binTable[3] = 3200;
        bufferParams.speechLevel = 2.5f;
        bufferParams.stageCount = 16;
        // valueCount and pathCount are both 1, so only index 0 of valueList and pathAngles is
        // filled.
        bufferParams.valueCount = 1;
        bufferParams.valueList[0] = 0;
        bufferParams.rowCount = 4;
        bufferParams.rowValues[0] = 30.0f;
        bufferParams.rowValues[1] = 50.0f;
        bufferParams.rowValues[2] = 70.0f;
        bufferParams.rowValues[3] = 100.0f;
        bufferParams.channelCount = 4;
        bufferParams.channelRanges[0] = 1250;
        bufferParams.channelRanges[1] = 1600;
        bufferParams.channelRanges[2] = 2000;
        bufferParams.channelRanges[3] = 2500;
        bufferParams.channelScale = 8;
        bufferParams.focusDepth = 2.5f;
        bufferParams.pathCount = 1;
        bufferParams.pathAngles[0] = 0;
        bufferParams.depthCount = 3;
        bufferParams.weights[0] = 255;
        bufferParams.weights[1] = 128;
        bufferParams.weights[2] = 64;
        bufferParams.enabled = true;
        bufferParams.compressEnabled = true;
        // The builder is typed as BaseSettings but created as a ProfileBuilder. No harmonic block
        // or noise flag is set here, unlike in buildSlowConfig.
        BaseSettings imageConfig = new ProfileBuilder();
        imageConfig.signal = radioParams;
        imageConfig.signalEnabled = true;
        imageConfig.channel = exposureSettings;
        imageConfig.extended = true;
        imageConfig.band = bufferParams;
        imageConfig.main = true;
        ProbeConfig2 buildNamed = imageConfig.build(name);
        FrameProcessor frameProcessor = new FrameProcessor();
        // One shared mode description covering height, width and 32, instead of the per-mode table
        // that buildSlowConfig builds.
        frameProcessor.imageSource = ModeTable2.create(radioParams.height, radioParams.width, 32);
        LinkConfig linkConfig = new LinkConfig();
        linkConfig.lanes = 2;
        linkConfig.channels = 2;
        // Configured and then disabled; buildFastConfig is the config in these files whose link
        // stays enabled.
        linkConfig.configure(false, -1);
        linkConfig.enabled = false;
        frameProcessor.spectrumSource = CompounderFactory.create(linkConfig);
        frameProcessor.colorSource = SignalTransformer.create(linkConfig);
        frameProcessor.pwSource = new BlockDataBuffer();
        // The doppler overlay is a SettingsPacketBuilder, whereas WhpProbe uses its FrameHandler.
        frameProcessor.dopplerOverlay = new SettingsPacketBuilder();
        frameProcessor.scanConverter = new AveragingFilter(0);
        // No MasterCompounder is assigned to frameProcessor.processor here.
        buildNamed.profile = frameProcessor;
        return buildNamed;
    }

    /**
     * Builds the BUILD_IN_PA config for the first transport, passed under that name by
     * buildDualTransport. Apart from its numeric tables, its main difference from
     * buildDefaultConfig is the enabled LinkConfig with three channels.
     */
    ProbeConfig2 buildFastConfig(String name) {
        BaseSettings.SignalConfig radioParams = new BaseSettings.SignalConfig();
        radioParams.startX = 0.0f;
        radioParams.startY = 1.3962634f;
        radioParams.enabled = false;
        radioParams.width = 128;
        radioParams.height = 512;
        // The gains again equal rate / delays[i]: 4.0E7 divided by 9, 12, 16 and 20 gives
        // 4444444.5, 3333333.2, 2500000 and 2000000.
        radioParams.gains[0] = 4444444.5f;
        radioParams.gains[1] = 3333333.2f;
        radioParams.gains[2] = 2500000.0f;
        radioParams.gains[3] = 2000000.0f;
        radioParams.levels[0] = 512;
        radioParams.levels[1] = 512;
        radioParams.levels[2] = 512;
        radioParams.levels[3] = 512;
        radioParams.scales[0] = 90.0f;
        radioParams.scales[1] = 120.0f;
        radioParams.scales[2] = 160.0f;
        radioParams.scales[3] = 200.0f;
        radioParams.rate = 4.0E7f;
        radioParams.delays[0] = 9;
        radioParams.delays[1] = 12;
        radioParams.delays[2] = 16;
        radioParams.delays[3] = 20;
        radioParams.values = new LookupTableBuilder(5).build();
        BaseSettings.ChannelConfig exposureSettings = new BaseSettings.ChannelConfig();
        exposureSettings.mode = 1;
        exposureSettings.count = 1;
        // The harmonic-off and harmonic-on curves hold the same values, and pairs of rows repeat
        // (50, 50, 80, 80). The band points and rowValues repeat them too.
        exposureSettings.harmonicOffCurves[0][0] = 50.0f;
        exposureSettings.harmonicOffCurves[1][0] = 50.0f;
        exposureSettings.harmonicOffCurves[2][0] = 80.0f;
        exposureSettings.harmonicOffCurves[3][0] = 80.0f;
        exposureSettings.secondaryCount = 1;
        exposureSettings.harmonicOnCurves[0][0] = 50.0f;
        exposureSettings.harmonicOnCurves[1][0] = 50.0f;
        exposureSettings.harmonicOnCurves[2][0] = 80.0f;
        exposureSettings.harmonicOnCurves[3][0] = 80.0f;
        exposureSettings.selectMode = 1;
        exposureSettings.selectList[0] = 0;
        exposureSettings.threshold = 4.0f;
        exposureSettings.ratio = 4.0f;
        BaseSettings.BandConfig bufferParams = new BaseSettings.BandConfig();
        bufferParams.focusStart = 1;
        bufferParams.rows = 4;
        bufferParams.points[0] = 50.0f;
        bufferParams.points[1] = 50.0f;
        bufferParams.points[2] = 80.0f;
        bufferParams.points[3] = 80.0f;
        bufferParams.offsetA = 20;
        bufferParams.scaleA = 16;
        // Same truncation as in the default config: 1024 / 5 gives 204.
        bufferParams.scaleB = (radioParams.height * 2) / 5;
        bufferParams.scaleC = 16;
        bufferParams.scaleD = 64;
        bufferParams.binCount = 4;
        bufferParams.binTable[0] = 1600;
        bufferParams.binTable[1] = 2000;
        bufferParams.binTable[2] = 3200;
        bufferParams.binTable[3] = 4000;
        bufferParams.speechLevel = 2.5f;
        bufferParams.stageCount = 16;
        bufferParams.valueCount = 1;
        bufferParams.valueList[0] = 0;
        bufferParams.rowCount = 4;
        bufferParams.rowValues[0] = 50.0f;
        bufferParams.rowValues[1] = 50.0f;
        bufferParams.rowValues[2] = 80.0f;
        bufferParams.rowValues[3] = 80.0f;
        bufferParams.channelCount = 4;
        bufferParams.channelRanges[0] = 2000;
        bufferParams.channelRanges[1] = 2500;
        bufferParams.channelRanges[2] = 3200;
        bufferParams.channelRanges[3] = 4000;
        bufferParams.channelScale = 8;
        bufferParams.focusDepth = 2.5f;
        bufferParams.pathCount = 1;
        bufferParams.pathAngles[0] = 0;
        bufferParams.depthCount = 3;
        bufferParams.weights[0] = 255;
        bufferParams.weights[1] = 128;
        bufferParams.weights[2] = 64;
        bufferParams.enabled = true;
        bufferParams.compressEnabled = true;
        BaseSettings imageConfig = new ProfileBuilder();
        imageConfig.signal = radioParams;
        imageConfig.signalEnabled = true;
        imageConfig.channel = exposureSettings;
        imageConfig.extended = true;
        imageConfig.band = bufferParams;
        imageConfig.main = true;
        ProbeConfig2 buildNamed = imageConfig.build(name);
        FrameProcessor frameProcessor = new FrameProcessor();
        frameProcessor.imageSource = ModeTable2.create(radioParams.height, radioParams.width, 32);
        // Three channels, mode 1, configure(true, 24) and enabled true. This is the link setup
        // that sets this config apart from the default and slow-named configs.
        LinkConfig linkConfig = new LinkConfig();
        linkConfig.lanes = 2;
        linkConfig.channels = 3;
        linkConfig.mode = 1;
        linkConfig.configure(true, 24);
        linkConfig.enabled = true;
        // The spectrum and color stages share this enabled LinkConfig instance.
        frameProcessor.spectrumSource = CompounderFactory.create(linkConfig);
        frameProcessor.colorSource = SignalTransformer.create(linkConfig);
        frameProcessor.pwSource = new BlockDataBuffer();
        frameProcessor.dopplerOverlay = new SettingsPacketBuilder();
        frameProcessor.scanConverter = new AveragingFilter(0);
        buildNamed.profile = frameProcessor;
        return buildNamed;
    }

    /**
     * Builds the single config for the second transport. Like WhpProbe.buildConfig, it adds a
     * harmonic block, the noise flag and a per-mode table, but it sets no MasterCompounder and no
     * compound flag.
     */
    ProbeConfig2 buildSlowConfig(String name) {
        BaseSettings.SignalConfig radioParams = new BaseSettings.SignalConfig();
        radioParams.startX = 10.0f;
        radioParams.startY = 2.6005406f;
        radioParams.enabled = false;
        radioParams.width = 128;
        radioParams.height = 512;
        // Each gains entry again equals rate / delays[i]: 4.0E7 divided by 4, 6, 8 and 10 gives
        // 1.0E7, 6666666.5, 5000000 and 4000000.
        radioParams.gains[0] = 1.0E7f;
        radioParams.gains[1] = 6666666.5f;
        radioParams.gains[2] = 5000000.0f;
        radioParams.gains[3] = 4000000.0f;
        radioParams.levels[0] = 502;
        radioParams.levels[1] = 502;
        radioParams.levels[2] = 502;
        radioParams.levels[3] = 502;
        radioParams.scales[0] = 40.0f;
        radioParams.scales[1] = 60.0f;
        radioParams.scales[2] = 80.0f;
        radioParams.scales[3] = 100.0f;
        radioParams.rate = 4.0E7f;
        radioParams.delays[0] = 4;
        radioParams.delays[1] = 6;
        radioParams.delays[2] = 8;
        radioParams.delays[3] = 10;
        radioParams.values = new LookupTableBuilder(5).build();
        BaseSettings.ChannelConfig exposureSettings = new BaseSettings.ChannelConfig();
        exposureSettings.mode = 0;
        exposureSettings.count = 1;
        exposureSettings.harmonicOffCurves[0][0] = 12.0f;
        exposureSettings.harmonicOffCurves[1][0] = 20.0f;
        exposureSettings.harmonicOffCurves[2][0] = 30.0f;
        exposureSettings.harmonicOffCurves[3][0] = 50.0f;
        exposureSettings.secondaryCount = 1;
        exposureSettings.harmonicOnCurves[0][0] = 12.0f;
        exposureSettings.harmonicOnCurves[1][0] = 20.0f;
        exposureSettings.harmonicOnCurves[2][0] = 30.0f;
        exposureSettings.harmonicOnCurves[3][0] = 50.0f;
        exposureSettings.threshold = 6.6f;
        exposureSettings.ratio = 8.0f;
        exposureSettings.selectMode = 1;
        exposureSettings.selectList[0] = 0;
        BaseSettings.BandConfig bufferParams = new BaseSettings.BandConfig();
        bufferParams.focusStart = 0;
        bufferParams.rows = 4;
        bufferParams.points[0] = 12.0f;
        bufferParams.points[1] = 20.0f;
        bufferParams.points[2] = 30.0f;
        bufferParams.points[3] = 50.0f;
        bufferParams.offsetA = 10;
        bufferParams.scaleA = 16;
        // Half the signal height, 256, rather than the 204 used by the other two configs here.
        bufferParams.scaleB = radioParams.height / 2;
        bufferParams.scaleC = 16;
        bufferParams.scaleD = 64;
        bufferParams.binCount = 4;
        bufferParams.binTable[0] = 1250;
        bufferParams.binTable[1] = 1600;
        bufferParams.binTable[2] = 3200;
        bufferParams.binTable[3] = 4000;
        bufferParams.speechLevel = 5.0f;
        // sampleCount and filterOrder are set only in this config among those shown; elsewhere
        // they keep the BandConfig defaults.
        bufferParams.sampleCount = 1;
        bufferParams.stageCount = 16;
        bufferParams.valueCount = 1;
        bufferParams.valueList[0] = 0;
        bufferParams.rowCount = 4;
        bufferParams.rowValues[0] = 12.0f;
        bufferParams.rowValues[1] = 20.0f;
        bufferParams.rowValues[2] = 30.0f;
        bufferParams.rowValues[3] = 50.0f;
        // channelCount 8 covers all eight channelRanges entries, the same table that WhpProbe
        // uses.
        bufferParams.channelCount = 8;
        bufferParams.channelRanges[0] = 1250;
        bufferParams.channelRanges[1] = 2000;
        bufferParams.channelRanges[2] = 3200;
        bufferParams.channelRanges[3] = 4000;
        bufferParams.channelRanges[4] = 2500;
        bufferParams.channelRanges[5] = 4000;
        bufferParams.channelRanges[6] = 6400;
        bufferParams.channelRanges[7] = 8000;
        bufferParams.channelScale = 8;
        bufferParams.focusDepth = 5.0f;
        bufferParams.filterOrder = 1;
        bufferParams.pathCount = 1;
        bufferParams.pathAngles[0] = 0;
        bufferParams.depthCount = 3;
        bufferParams.weights[0] = 255;
        bufferParams.weights[1] = 128;
        bufferParams.weights[2] = 64;
        bufferParams.enabled = true;
        bufferParams.compressEnabled = true;
        BaseSettings.HarmonicConfig colorSettings = new BaseSettings.HarmonicConfig();
        colorSettings.baseFreq = 256;
        colorSettings.harmonicFreq = 128;
        colorSettings.step = 32;
        colorSettings.pulseFreq = 128;
        colorSettings.powerStep = 32;
        BaseSettings imageConfig = new ProfileBuilder();
        imageConfig.signal = radioParams;
        imageConfig.signalEnabled = true;
        imageConfig.channel = exposureSettings;
        imageConfig.extended = true;
        imageConfig.band = bufferParams;
        imageConfig.main = true;
        imageConfig.harmonic = colorSettings;
        imageConfig.noiseFlag = true;
        ProbeConfig2 buildNamed = imageConfig.build(name);
        FrameProcessor frameProcessor = new FrameProcessor();
        ModeTable2 modeTable = new ModeTable2();
        // The B and BM modes get 256 lines with 0, and BC, BP and BD use width 128 with 32,
        // matching WhpProbe's table.
        modeTable.addMode(Setting.ScanMode.MODE_B.toString(), radioParams.height, 256, 0);
        modeTable.addMode(Setting.ScanMode.MODE_BM.toString(), radioParams.height, 256, 0);
        modeTable.addMode(Setting.ScanMode.MODE_BC.toString(), radioParams.height, radioParams.width, 32);
        modeTable.addMode(Setting.ScanMode.MODE_BP.toString(), radioParams.height, radioParams.width, 32);
        modeTable.addMode(Setting.ScanMode.MODE_BD.toString(), radioParams.height, radioParams.width, 32);
        frameProcessor.imageSource = modeTable;
        LinkConfig linkConfig = new LinkConfig();
        linkConfig.lanes = 2;
        linkConfig.channels = 2;
        linkConfig.configure(false, -1);
        linkConfig.enabled = false;
        frameProcessor.spectrumSource = CompounderFactory.create(linkConfig);
        frameProcessor.colorSource = SignalTransformer.create(linkConfig);
        frameProcessor.pwSource = new BlockDataBuffer();
        frameProcessor.dopplerOverlay = new SettingsPacketBuilder();
        // Averaging filter argument 1, like WhpProbe; the other two configs here pass 0.
        frameProcessor.scanConverter = new AveragingFilter(1);
        buildNamed.profile = frameProcessor;
        return buildNamed;
    }

    /**
     * Builds both configs for the first transport and links each under its scan mode name. The
     * order of the config list matches the order of the attach calls and the ProbeNode arguments:
     * DEFAULT first, BUILD_IN_PA second.
     */
    ProbeNode buildDualTransport(String name) {
        String defaultName = name + "." + ProbeConfig2.ScanMode.DEFAULT.toString();
        String builtInPaName = name + "." + ProbeConfig2.ScanMode.BUILD_IN_PA.toString();
        ProbeConfig2 buildDefaultConfig = buildDefaultConfig(defaultName);
        ProbeConfig2 buildFastConfig = buildFastConfig(builtInPaName);
        NodeGraph nodeGraph = buildDefaultConfig.config;
        NodeGraph nodeGraph2 = buildFastConfig.config;
        ArrayList arrayList = new ArrayList();
        arrayList.add(buildDefaultConfig);
        arrayList.add(buildFastConfig);
        // The first ChainProcessor flag is true here but false in buildSingleTransport.
        ChainProcessor chainProcessor = new ChainProcessor(true, false, arrayList, false);
        ChainLinker chainLinker = new ChainLinker();
        chainLinker.attach(nodeGraph, ProbeConfig2.ScanMode.DEFAULT.toString());
        chainLinker.attach(nodeGraph2, ProbeConfig2.ScanMode.BUILD_IN_PA.toString());
        chainProcessor.addObserver(chainLinker);
        // The ProbeNode receives both configs, unlike the single-config nodes built elsewhere.
        return new ProbeNode(name, NodeGraph.fromNodes(chainProcessor), buildDefaultConfig, buildFastConfig);
    }

    ProbeNode buildSingleTransport(String name) {
        // The enum is appended through implicit string conversion, which gives the same text as
        // the explicit toString() used in buildDualTransport.
        ProbeConfig2 buildSlowConfig = buildSlowConfig(name + "." + ProbeConfig2.ScanMode.DEFAULT);
        NodeGraph nodeGraph = buildSlowConfig.config;
        ArrayList arrayList = new ArrayList();
        arrayList.add(buildSlowConfig);
        // Wraps the one config with a first flag of false. The linker attaches it under the
        // DEFAULT mode name, as in buildDualTransport.
        ChainProcessor chainProcessor = new ChainProcessor(false, false, arrayList, false);
        ChainLinker chainLinker = new ChainLinker();
        chainLinker.attach(nodeGraph, ProbeConfig2.ScanMode.DEFAULT.toString());
        chainProcessor.addObserver(chainLinker);
        return new ProbeNode(name, NodeGraph.fromNodes(chainProcessor), buildSlowConfig);
    }
}
