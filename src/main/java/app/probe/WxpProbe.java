package app.probe;

import java.util.ArrayList;

class WxpProbe extends BaseDevice {

    /**
     * The +7 and -7 offsets for codes 129 and 131 apply only when mode is 1. Every other mode and
     * code yields 0.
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
     * code is "WXP" plus everything from three characters past the first space, uppercased.
     * typeChar is the character just after the space, so a space followed by at least two
     * characters is required.
     */
    WxpProbe(String deviceName) {
        int indexOf = deviceName.indexOf(" ");
        this.code = ("WXP" + deviceName.substring(indexOf + 3)).toUpperCase();
        this.model = "SX-2CH";
        this.typeChar = deviceName.charAt(indexOf + 1);
        this.fullName = deviceName;
        BaseDevice.ProbeType probeType = BaseDevice.ProbeType.PROBE_WIFI;
        String transAName = probeType.toString() + "." + getSuffix() + "." + ChainSlot.TRANS_A.toString();
        String transBName = probeType.toString() + "." + getSuffix() + "." + ChainSlot.TRANS_B.toString();
        // List order is fixed. The dual transport (TRANS_A) goes at index 0 and the single one
        // (TRANS_B) at index 1, because buildPipeline reads them by those indices.
        ProbeNode buildDualTransport = buildDualTransport(transAName);
        ProbeNode buildSingleTransport = buildSingleTransport(transBName);
        ArrayList arrayList = new ArrayList();
        this.probes = arrayList;
        arrayList.add(buildDualTransport);
        this.probes.add(buildSingleTransport);
        // Must run only after both transports are in probes.
        this.pipeline = buildPipeline();
    }

    @Override
    public Channel createSession(MessageCodec messageCodec) {
        UltrasoundDevice ultrasoundDevice = new UltrasoundDevice(messageCodec);
        // Each session gets a fresh pipeline rather than this.pipeline.
        ultrasoundDevice.setSettingsManager(ItemRegistry.forPipeline(buildPipeline()));
        ConfigHolder create = ProfileFactory.create();
        create.gainFunction = new ModeGainCurve();
        ultrasoundDevice.setDataPipe(create);
        ultrasoundDevice.owner = this;
        return ultrasoundDevice;
    }

    @Override
    public MessageCodec createConfig() {
        // No socket or mode table is attached here, unlike the WHP codec.
        return new CodecDefault();
    }

    /**
     * Needs at least two entries in probes. Index 0 is collected as TRANS_A and index 1 as
     * TRANS_B, matching the session kinds used to name them.
     */
    public NodeGraph buildPipeline() {
        BeamformerFrontEnd beamformerFrontEnd = new BeamformerFrontEnd(false, true, this.probes, 0);
        ChainCollector chainCollector = new ChainCollector();
        beamformerFrontEnd.addObserver(chainCollector);
        NodeGraph nodeGraph = ((ProbeNode) this.probes.get(0)).graph;
        NodeGraph nodeGraph2 = ((ProbeNode) this.probes.get(1)).graph;
        chainCollector.collect(nodeGraph, ChainSlot.TRANS_A.toString());
        chainCollector.collect(nodeGraph2, ChainSlot.TRANS_B.toString());
        return NodeGraph.create(new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(), resolveAddress(this.fullName)), new LiveSwitch(true, true, false), beamformerFrontEnd);
    }

    /**
     * Profile for the DEFAULT scan mode of the dual transport.
     */
    ProbeConfig2 buildDefaultConfig(String name) {
        ImageConfig.RadioParams radioParams = new ImageConfig.RadioParams();
        radioParams.radius = 60.0f;
        radioParams.span = 1.0471976f;
        radioParams.linear = false;
        radioParams.lineCount = 128;
        radioParams.sampleCount = 512;
        // Each rate is clockRate over the matching divider: 4e7/9 ≈ 4444444.5, 4e7/16 = 2.5e6,
        // 4e7/24 ≈ 1666666.6, 4e7/31 ≈ 1290322.6. Change a divider and its rate together.
        radioParams.sampleRates[0] = 4444444.5f;
        radioParams.sampleRates[1] = 2500000.0f;
        radioParams.sampleRates[2] = 1666666.6f;
        radioParams.sampleRates[3] = 1290322.6f;
        radioParams.depthSamples[0] = 512;
        radioParams.depthSamples[1] = 512;
        radioParams.depthSamples[2] = 512;
        radioParams.depthSamples[3] = 512;
        radioParams.depths[0] = 90.0f;
        radioParams.depths[1] = 160.0f;
        radioParams.depths[2] = 240.0f;
        radioParams.depths[3] = 305.0f;
        radioParams.clockRate = 4.0E7f;
        radioParams.clockDividers[0] = 9;
        radioParams.clockDividers[1] = 16;
        radioParams.clockDividers[2] = 24;
        radioParams.clockDividers[3] = 31;
        radioParams.lookupTable = new LookupTableBuilder(5).build();
        ImageConfig.ExposureSettings exposureSettings = new ImageConfig.ExposureSettings();
        exposureSettings.mode = 1;
        exposureSettings.primaryCount = 1;
        exposureSettings.primaryLevels[0][0] = 20.0f;
        exposureSettings.primaryLevels[1][0] = 50.0f;
        exposureSettings.primaryLevels[2][0] = 70.0f;
        exposureSettings.primaryLevels[3][0] = 100.0f;
        exposureSettings.secondaryCount = 1;
        exposureSettings.secondaryLevels[0][0] = 40.0f;
        exposureSettings.secondaryLevels[1][0] = 60.0f;
        exposureSettings.secondaryLevels[2][0] = 80.0f;
        exposureSettings.secondaryLevels[3][0] = 100.0f;
        // With one steer angle only index 0 is filled. Raising the count requires filling more
        // entries.
        exposureSettings.steerCount = 1;
        exposureSettings.steerAngles[0] = 0;
        exposureSettings.lowLimit = 3.2f;
        exposureSettings.highLimit = 4.0f;
        ImageConfig.BufferParams bufferParams = new ImageConfig.BufferParams();
        bufferParams.colorMode = 1;
        bufferParams.colorLevelCount = 4;
        bufferParams.colorLevels[0] = 30.0f;
        bufferParams.colorLevels[1] = 50.0f;
        bufferParams.colorLevels[2] = 70.0f;
        bufferParams.colorLevels[3] = 100.0f;
        bufferParams.colorEnsemble = 20;
        bufferParams.colorLineStep = 16;
        // Multiplies before dividing in int arithmetic: 512 * 2 = 1024, and 1024 / 5 = 204 with
        // the fraction dropped.
        bufferParams.colorSampleCount = (radioParams.sampleCount * 2) / 5;
        bufferParams.colorLineCount = 16;
        bufferParams.colorPacketSize = 64;
        bufferParams.colorPrfCount = 4;
        bufferParams.colorPrfs[0] = 1250;
        bufferParams.colorPrfs[1] = 1600;
        bufferParams.colorPrfs[2] = 2500;
        bufferParams.colorPrfs[3] = 3200;
        bufferParams.colorWallFilter = 2.5f;
        bufferParams.colorGateSize = 16;
        bufferParams.colorSteerCount = 1;
        bufferParams.colorSteerAngles[0] = 0;
        bufferParams.dopplerLevelCount = 4;
        bufferParams.dopplerLevels[0] = 30.0f;
        bufferParams.dopplerLevels[1] = 50.0f;
        bufferParams.dopplerLevels[2] = 70.0f;
        bufferParams.dopplerLevels[3] = 100.0f;
        bufferParams.dopplerPrfCount = 4;
        bufferParams.dopplerPrfs[0] = 1250;
        bufferParams.dopplerPrfs[1] = 1600;
        bufferParams.dopplerPrfs[2] = 2000;
        bufferParams.dopplerPrfs[3] = 2500;
        bufferParams.dopplerGateSize = 8;
        bufferParams.dopplerWallFilter = 2.5f;
        bufferParams.dopplerSteerCount = 1;
        bufferParams.dopplerSteerAngles[0] = 0;
        bufferParams.intensityLevelCount = 3;
        bufferParams.intensityLevels[0] = 255;
        bufferParams.intensityLevels[1] = 128;
        bufferParams.intensityLevels[2] = 64;
        bufferParams.colorSupported = true;
        bufferParams.dopplerSupported = true;
        // No ColorSettings are attached here, unlike the slow profile.
        ImageConfig imageConfig = new ImageConfig();
        imageConfig.radio = radioParams;
        imageConfig.radioEnabled = true;
        imageConfig.exposure = exposureSettings;
        imageConfig.exposureEnabled = true;
        imageConfig.buffer = bufferParams;
        imageConfig.bufferEnabled = true;
        ProbeConfig2 buildNamed = imageConfig.buildNamed(name);
        FrameProcessor frameProcessor = new FrameProcessor();
        // Built through createDefault from lineCount and 32, instead of the per-mode entries the
        // slow profile adds.
        frameProcessor.imageSource = ModeTable2.createDefault(radioParams.sampleCount, radioParams.lineCount, 32);
        LinkConfig linkConfig = new LinkConfig();
        linkConfig.links = 2;
        linkConfig.streams = 2;
        linkConfig.configure(false, -1);
        // Set after configure, so active ends false whatever configure wrote. The spectrum and
        // color sources below share this LinkConfig.
        linkConfig.active = false;
        frameProcessor.spectrumSource = CompounderFactory.create(linkConfig);
        frameProcessor.colorSource = SignalTransformer.create(linkConfig);
        frameProcessor.pwSource = new BlockDataBuffer();
        frameProcessor.dopplerOverlay = new SettingsPacketBuilder();
        // AveragingFilter gets 0 here and in the fast profile, but 1 in the slow one.
        frameProcessor.scanConverter = new Buffers.AveragingFilter(0);
        buildNamed.profile = frameProcessor;
        return buildNamed;
    }

    /**
     * Profile for the BUILD_IN_PA scan mode of the dual transport.
     */
    ProbeConfig2 buildFastConfig(String name) {
        ImageConfig.RadioParams radioParams = new ImageConfig.RadioParams();
        radioParams.radius = 0.0f;
        radioParams.span = 1.3962634f;
        radioParams.linear = false;
        radioParams.lineCount = 128;
        radioParams.sampleCount = 512;
        // Again clockRate over dividers: 4e7/9 ≈ 4444444.5, 4e7/12 ≈ 3333333.2, 4e7/16 = 2.5e6,
        // 4e7/20 = 2e6.
        radioParams.sampleRates[0] = 4444444.5f;
        radioParams.sampleRates[1] = 3333333.2f;
        radioParams.sampleRates[2] = 2500000.0f;
        radioParams.sampleRates[3] = 2000000.0f;
        radioParams.depthSamples[0] = 512;
        radioParams.depthSamples[1] = 512;
        radioParams.depthSamples[2] = 512;
        radioParams.depthSamples[3] = 512;
        radioParams.depths[0] = 90.0f;
        radioParams.depths[1] = 120.0f;
        radioParams.depths[2] = 160.0f;
        radioParams.depths[3] = 200.0f;
        radioParams.clockRate = 4.0E7f;
        radioParams.clockDividers[0] = 9;
        radioParams.clockDividers[1] = 12;
        radioParams.clockDividers[2] = 16;
        radioParams.clockDividers[3] = 20;
        radioParams.lookupTable = new LookupTableBuilder(5).build();
        ImageConfig.ExposureSettings exposureSettings = new ImageConfig.ExposureSettings();
        exposureSettings.mode = 1;
        exposureSettings.primaryCount = 1;
        exposureSettings.primaryLevels[0][0] = 50.0f;
        exposureSettings.primaryLevels[1][0] = 50.0f;
        exposureSettings.primaryLevels[2][0] = 80.0f;
        exposureSettings.primaryLevels[3][0] = 80.0f;
        exposureSettings.secondaryCount = 1;
        exposureSettings.secondaryLevels[0][0] = 50.0f;
        exposureSettings.secondaryLevels[1][0] = 50.0f;
        exposureSettings.secondaryLevels[2][0] = 80.0f;
        exposureSettings.secondaryLevels[3][0] = 80.0f;
        exposureSettings.steerCount = 1;
        exposureSettings.steerAngles[0] = 0;
        exposureSettings.lowLimit = 4.0f;
        exposureSettings.highLimit = 4.0f;
        ImageConfig.BufferParams bufferParams = new ImageConfig.BufferParams();
        bufferParams.colorMode = 1;
        bufferParams.colorLevelCount = 4;
        bufferParams.colorLevels[0] = 50.0f;
        bufferParams.colorLevels[1] = 50.0f;
        bufferParams.colorLevels[2] = 80.0f;
        bufferParams.colorLevels[3] = 80.0f;
        bufferParams.colorEnsemble = 20;
        bufferParams.colorLineStep = 16;
        // Same int arithmetic as the default profile: 1024 / 5 = 204.
        bufferParams.colorSampleCount = (radioParams.sampleCount * 2) / 5;
        bufferParams.colorLineCount = 16;
        bufferParams.colorPacketSize = 64;
        bufferParams.colorPrfCount = 4;
        bufferParams.colorPrfs[0] = 1600;
        bufferParams.colorPrfs[1] = 2000;
        bufferParams.colorPrfs[2] = 3200;
        bufferParams.colorPrfs[3] = 4000;
        bufferParams.colorWallFilter = 2.5f;
        bufferParams.colorGateSize = 16;
        bufferParams.colorSteerCount = 1;
        bufferParams.colorSteerAngles[0] = 0;
        bufferParams.dopplerLevelCount = 4;
        bufferParams.dopplerLevels[0] = 50.0f;
        bufferParams.dopplerLevels[1] = 50.0f;
        bufferParams.dopplerLevels[2] = 80.0f;
        bufferParams.dopplerLevels[3] = 80.0f;
        bufferParams.dopplerPrfCount = 4;
        bufferParams.dopplerPrfs[0] = 2000;
        bufferParams.dopplerPrfs[1] = 2500;
        bufferParams.dopplerPrfs[2] = 3200;
        bufferParams.dopplerPrfs[3] = 4000;
        bufferParams.dopplerGateSize = 8;
        bufferParams.dopplerWallFilter = 2.5f;
        bufferParams.dopplerSteerCount = 1;
        bufferParams.dopplerSteerAngles[0] = 0;
        bufferParams.intensityLevelCount = 3;
        bufferParams.intensityLevels[0] = 255;
        bufferParams.intensityLevels[1] = 128;
        bufferParams.intensityLevels[2] = 64;
        bufferParams.colorSupported = true;
        bufferParams.dopplerSupported = true;
        ImageConfig imageConfig = new ImageConfig();
        imageConfig.radio = radioParams;
        imageConfig.radioEnabled = true;
        imageConfig.exposure = exposureSettings;
        imageConfig.exposureEnabled = true;
        imageConfig.buffer = bufferParams;
        imageConfig.bufferEnabled = true;
        ProbeConfig2 buildNamed = imageConfig.buildNamed(name);
        FrameProcessor frameProcessor = new FrameProcessor();
        frameProcessor.imageSource = ModeTable2.createDefault(radioParams.sampleCount, radioParams.lineCount, 32);
        LinkConfig linkConfig = new LinkConfig();
        linkConfig.links = 2;
        // Only this profile uses three streams, mode 1, configure(true, 24) and an active
        // LinkConfig. The other two use two streams and configure(false, -1), and leave it
        // inactive.
        linkConfig.streams = 3;
        linkConfig.mode = 1;
        linkConfig.configure(true, 24);
        // Set after configure, so active ends true whatever configure wrote.
        linkConfig.active = true;
        frameProcessor.spectrumSource = CompounderFactory.create(linkConfig);
        frameProcessor.colorSource = SignalTransformer.create(linkConfig);
        frameProcessor.pwSource = new BlockDataBuffer();
        frameProcessor.dopplerOverlay = new SettingsPacketBuilder();
        frameProcessor.scanConverter = new Buffers.AveragingFilter(0);
        buildNamed.profile = frameProcessor;
        return buildNamed;
    }

    /**
     * Profile for the DEFAULT scan mode of the single transport.
     */
    ProbeConfig2 buildSlowConfig(String name) {
        ImageConfig.RadioParams radioParams = new ImageConfig.RadioParams();
        radioParams.radius = 10.0f;
        radioParams.span = 2.6005406f;
        radioParams.linear = false;
        radioParams.lineCount = 128;
        radioParams.sampleCount = 512;
        // Again clockRate over dividers: 4e7/4 = 1e7, 4e7/6 ≈ 6666666.5, 4e7/8 = 5e6, 4e7/10 =
        // 4e6.
        radioParams.sampleRates[0] = 1.0E7f;
        radioParams.sampleRates[1] = 6666666.5f;
        radioParams.sampleRates[2] = 5000000.0f;
        radioParams.sampleRates[3] = 4000000.0f;
        radioParams.depthSamples[0] = 502;
        radioParams.depthSamples[1] = 502;
        radioParams.depthSamples[2] = 502;
        radioParams.depthSamples[3] = 502;
        radioParams.depths[0] = 40.0f;
        radioParams.depths[1] = 60.0f;
        radioParams.depths[2] = 80.0f;
        radioParams.depths[3] = 100.0f;
        radioParams.clockRate = 4.0E7f;
        radioParams.clockDividers[0] = 4;
        radioParams.clockDividers[1] = 6;
        radioParams.clockDividers[2] = 8;
        radioParams.clockDividers[3] = 10;
        radioParams.lookupTable = new LookupTableBuilder(5).build();
        ImageConfig.ExposureSettings exposureSettings = new ImageConfig.ExposureSettings();
        exposureSettings.mode = 0;
        exposureSettings.primaryCount = 1;
        exposureSettings.primaryLevels[0][0] = 12.0f;
        exposureSettings.primaryLevels[1][0] = 20.0f;
        exposureSettings.primaryLevels[2][0] = 30.0f;
        exposureSettings.primaryLevels[3][0] = 50.0f;
        exposureSettings.secondaryCount = 1;
        exposureSettings.secondaryLevels[0][0] = 12.0f;
        exposureSettings.secondaryLevels[1][0] = 20.0f;
        exposureSettings.secondaryLevels[2][0] = 30.0f;
        exposureSettings.secondaryLevels[3][0] = 50.0f;
        exposureSettings.lowLimit = 6.6f;
        exposureSettings.highLimit = 8.0f;
        exposureSettings.steerCount = 1;
        exposureSettings.steerAngles[0] = 0;
        ImageConfig.BufferParams bufferParams = new ImageConfig.BufferParams();
        bufferParams.colorMode = 0;
        bufferParams.colorLevelCount = 4;
        bufferParams.colorLevels[0] = 12.0f;
        bufferParams.colorLevels[1] = 20.0f;
        bufferParams.colorLevels[2] = 30.0f;
        bufferParams.colorLevels[3] = 50.0f;
        bufferParams.colorEnsemble = 10;
        bufferParams.colorLineStep = 16;
        // Half of sampleCount, 512 / 2 = 256, where the other WXP profiles use 204.
        bufferParams.colorSampleCount = radioParams.sampleCount / 2;
        bufferParams.colorLineCount = 16;
        bufferParams.colorPacketSize = 64;
        bufferParams.colorPrfCount = 4;
        bufferParams.colorPrfs[0] = 1250;
        bufferParams.colorPrfs[1] = 1600;
        bufferParams.colorPrfs[2] = 3200;
        bufferParams.colorPrfs[3] = 4000;
        bufferParams.colorWallFilter = 5.0f;
        // colorOption and dopplerOption are set only in this profile. The other profiles leave
        // them unset.
        bufferParams.colorOption = 1;
        bufferParams.colorGateSize = 16;
        bufferParams.colorSteerCount = 1;
        bufferParams.colorSteerAngles[0] = 0;
        bufferParams.dopplerLevelCount = 4;
        bufferParams.dopplerLevels[0] = 12.0f;
        bufferParams.dopplerLevels[1] = 20.0f;
        bufferParams.dopplerLevels[2] = 30.0f;
        bufferParams.dopplerLevels[3] = 50.0f;
        // Eight Doppler PRFs are filled, at indices 0 to 7, to match the count.
        bufferParams.dopplerPrfCount = 8;
        bufferParams.dopplerPrfs[0] = 1250;
        bufferParams.dopplerPrfs[1] = 2000;
        bufferParams.dopplerPrfs[2] = 3200;
        bufferParams.dopplerPrfs[3] = 4000;
        bufferParams.dopplerPrfs[4] = 2500;
        bufferParams.dopplerPrfs[5] = 4000;
        bufferParams.dopplerPrfs[6] = 6400;
        bufferParams.dopplerPrfs[7] = 8000;
        bufferParams.dopplerGateSize = 8;
        bufferParams.dopplerWallFilter = 5.0f;
        bufferParams.dopplerOption = 1;
        bufferParams.dopplerSteerCount = 1;
        bufferParams.dopplerSteerAngles[0] = 0;
        bufferParams.intensityLevelCount = 3;
        bufferParams.intensityLevels[0] = 255;
        bufferParams.intensityLevels[1] = 128;
        bufferParams.intensityLevels[2] = 64;
        bufferParams.colorSupported = true;
        bufferParams.dopplerSupported = true;
        // Only this WXP profile attaches ColorSettings. Its lineCount of 256 matches the 256 lines
        // given to the B and BM modes below.
        ImageConfig.ColorSettings colorSettings = new ImageConfig.ColorSettings();
        colorSettings.lineCount = 256;
        colorSettings.colorLineCount = 128;
        colorSettings.colorSampleCount = 32;
        colorSettings.dopplerLineCount = 128;
        colorSettings.dopplerSampleCount = 32;
        ImageConfig imageConfig = new ImageConfig();
        imageConfig.radio = radioParams;
        imageConfig.radioEnabled = true;
        imageConfig.exposure = exposureSettings;
        imageConfig.exposureEnabled = true;
        imageConfig.buffer = bufferParams;
        imageConfig.bufferEnabled = true;
        imageConfig.color = colorSettings;
        imageConfig.colorEnabled = true;
        ProbeConfig2 buildNamed = imageConfig.buildNamed(name);
        FrameProcessor frameProcessor = new FrameProcessor();
        ModeTable2 modeTable = new ModeTable2();
        // B and BM use 256 lines and 0. BC, BP and BD use lineCount (128) and 32.
        modeTable.addMode(Setting.ScanMode.MODE_B.toString(), radioParams.sampleCount, 256, 0);
        modeTable.addMode(Setting.ScanMode.MODE_BM.toString(), radioParams.sampleCount, 256, 0);
        modeTable.addMode(Setting.ScanMode.MODE_BC.toString(), radioParams.sampleCount, radioParams.lineCount, 32);
        modeTable.addMode(Setting.ScanMode.MODE_BP.toString(), radioParams.sampleCount, radioParams.lineCount, 32);
        modeTable.addMode(Setting.ScanMode.MODE_BD.toString(), radioParams.sampleCount, radioParams.lineCount, 32);
        frameProcessor.imageSource = modeTable;
        LinkConfig linkConfig = new LinkConfig();
        linkConfig.links = 2;
        linkConfig.streams = 2;
        linkConfig.configure(false, -1);
        linkConfig.active = false;
        frameProcessor.spectrumSource = CompounderFactory.create(linkConfig);
        frameProcessor.colorSource = SignalTransformer.create(linkConfig);
        frameProcessor.pwSource = new BlockDataBuffer();
        frameProcessor.dopplerOverlay = new SettingsPacketBuilder();
        frameProcessor.scanConverter = new Buffers.AveragingFilter(1);
        buildNamed.profile = frameProcessor;
        return buildNamed;
    }

    /**
     * The config list order and the link roles must agree: DEFAULT first, BUILD_IN_PA second.
     * ProbeNode receives the configs in the same order.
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
        ChainProcessor chainProcessor = new ChainProcessor(true, false, arrayList, false);
        ChainLinker chainLinker = new ChainLinker();
        chainLinker.link(nodeGraph, ProbeConfig2.ScanMode.DEFAULT.toString());
        chainLinker.link(nodeGraph2, ProbeConfig2.ScanMode.BUILD_IN_PA.toString());
        chainProcessor.addObserver(chainLinker);
        return new ProbeNode(name, NodeGraph.create(chainProcessor), buildDefaultConfig, buildFastConfig);
    }

    /**
     * Single-profile transport. Concatenating the enum directly gives the same text as the
     * toString() call used elsewhere.
     */
    ProbeNode buildSingleTransport(String name) {
        ProbeConfig2 buildSlowConfig = buildSlowConfig(name + "." + ProbeConfig2.ScanMode.DEFAULT);
        NodeGraph nodeGraph = buildSlowConfig.config;
        ArrayList arrayList = new ArrayList();
        arrayList.add(buildSlowConfig);
        ChainProcessor chainProcessor = new ChainProcessor(false, false, arrayList, false);
        ChainLinker chainLinker = new ChainLinker();
        chainLinker.link(nodeGraph, ProbeConfig2.ScanMode.DEFAULT.toString());
        chainProcessor.addObserver(chainLinker);
        return new ProbeNode(name, NodeGraph.create(chainProcessor), buildSlowConfig);
    }
}
