package app.probe;

import java.util.ArrayList;

/**
 * A Wi-Fi probe device with a single default probe and fixed signal settings.
 */
class WifiProbeDevice4 extends BaseDevice {

    WifiProbeDevice4(String str) {
        // Needs a space followed by at least two characters. Example: "ab X-1234" gives typeCode
        // 'X' and shortName "WHP234".
        int separator = str.indexOf(" ");
        this.shortName = ("WHP" + str.substring(separator + 3)).toUpperCase();
        this.model = "SH-2S";
        this.typeCode = str.charAt(separator + 1);
        this.name = str;
        ProbeNode probeNode = createProbe(BaseDevice.ProbeType.PROBE_WIFI.toString() + "." + getIdentifier() + "." + ChainSlot.TRANS_DEFAULT.toString());
        ArrayList arrayList = new ArrayList();
        // probes must be assigned before buildPipeline runs, because buildPipeline reads
        // probes.get(0).
        this.probes = arrayList;
        arrayList.add(probeNode);
        this.graph = buildPipeline();
    }

    @Override
    public Channel openConnection(MessageCodec messageCodec) {
        UltrasoundDevice ultrasoundDevice = new UltrasoundDevice(messageCodec);
        // Each connection gets a newly built pipeline rather than this.graph.
        ultrasoundDevice.setSettingsManager(ItemRegistry.forPipeline(buildPipeline()));
        ConfigHolder configHolder = ProfileFactory.createDefault();
        configHolder.gainFunction = new GainOffsetCurve();
        ultrasoundDevice.setDataPipe(configHolder);
        ultrasoundDevice.owner = this;
        return ultrasoundDevice;
    }

    @Override
    protected MessageCodec createConfig() {
        return new CodecDefault();
    }

    public NodeGraph buildPipeline() {
        ScanItem element = new BeamformerFrontEnd(false, false, this.probes, 0);
        ChainCollector chainCollector = new ChainCollector();
        element.addObserver(chainCollector);
        ProbeNode probeNode = (ProbeNode) this.probes.get(0);
        chainCollector.collect(probeNode.target, ChainSlot.TRANS_DEFAULT.toString());
        LiveSwitch liveSwitch = new LiveSwitch(true, true, false);
        return NodeGraph.fromNodes(new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(), BaseDevice.extractId(this.name)), liveSwitch, element);
    }

    ProbeNode createProbe(String str) {
        ProbeConfig2 config = buildSettings(str + "." + ProbeConfig2.ScanMode.DEFAULT.toString());
        NodeGraph nodeGraph = config.config;
        ArrayList arrayList = new ArrayList();
        arrayList.add(config);
        ScanItem beamformer = new ChainProcessor(false, false, arrayList, false);
        ChainLinker chainLinker = new ChainLinker();
        chainLinker.attach(nodeGraph, ProbeConfig2.ScanMode.DEFAULT.toString());
        beamformer.addObserver(chainLinker);
        return new ProbeNode(str, NodeGraph.fromNodes(beamformer), config);
    }

    ProbeConfig2 buildSettings(String str) {
        BaseSettings.SignalConfig signalConfig = new BaseSettings.SignalConfig();
        signalConfig.baseFrequency = 100000.0f;
        signalConfig.clockGain = GainUtil.forClock(19.2f);
        signalConfig.enabled = true;
        signalConfig.clockMhz = 19.2f;
        signalConfig.lineCount = 128;
        signalConfig.sampleCount = 512;
        // Each rate equals masterClock divided by the matching divider: 80 MHz divided by 2, 4, 6
        // and 8 gives 40, 20, 13.33 and 10 MHz. Index i lines up across sampleRates, sampleDepths,
        // depths and clockDividers.
        signalConfig.sampleRates[0] = 40000000.0f;
        signalConfig.sampleRates[1] = 20000000.0f;
        signalConfig.sampleRates[2] = 13333333.0f;
        signalConfig.sampleRates[3] = 10000000.0f;
        signalConfig.sampleDepths[0] = 502;
        signalConfig.sampleDepths[1] = 502;
        signalConfig.sampleDepths[2] = 502;
        signalConfig.sampleDepths[3] = 502;
        signalConfig.depths[0] = 10.0f;
        signalConfig.depths[1] = 20.0f;
        signalConfig.depths[2] = 30.0f;
        signalConfig.depths[3] = 40.0f;
        signalConfig.masterClock = 80000000.0f;
        signalConfig.clockDividers[0] = 2;
        signalConfig.clockDividers[1] = 4;
        signalConfig.clockDividers[2] = 6;
        signalConfig.clockDividers[3] = 8;
        signalConfig.lookupTable = new LookupTableBuilder(5).build();
        // Every count field below matches the number of array entries filled after it.
        BaseSettings.ChannelConfig channelConfig = new BaseSettings.ChannelConfig();
        channelConfig.mode = 0;
        channelConfig.primaryCount = 1;
        channelConfig.primaryWeights[0][0] = 3.0f;
        channelConfig.primaryWeights[1][0] = 6.0f;
        channelConfig.primaryWeights[2][0] = 12.0f;
        channelConfig.primaryWeights[3][0] = 20.0f;
        channelConfig.secondaryCount = 1;
        channelConfig.secondaryWeights[0][0] = 3.0f;
        channelConfig.secondaryWeights[1][0] = 6.0f;
        channelConfig.secondaryWeights[2][0] = 12.0f;
        channelConfig.secondaryWeights[3][0] = 20.0f;
        channelConfig.minValue = 16.0f;
        channelConfig.maxValue = 20.0f;
        channelConfig.angleCount = 3;
        channelConfig.angles[0] = 0;
        channelConfig.angles[1] = 7;
        channelConfig.angles[2] = -7;
        BaseSettings.BandConfig bandConfig = new BaseSettings.BandConfig();
        bandConfig.mode = 0;
        bandConfig.weightCount = 4;
        bandConfig.weights[0] = 3.0f;
        bandConfig.weights[1] = 6.0f;
        bandConfig.weights[2] = 12.0f;
        bandConfig.weights[3] = 20.0f;
        bandConfig.minLines = 10;
        bandConfig.lineStep = 16;
        // Half of the 512 signal samples, which is 256.
        bandConfig.sampleCount = signalConfig.sampleCount / 2;
        bandConfig.minSamples = 16;
        bandConfig.maxSamples = 64;
        bandConfig.prfCount = 4;
        bandConfig.prfs[0] = 1000;
        bandConfig.prfs[1] = 1600;
        bandConfig.prfs[2] = 2500;
        bandConfig.prfs[3] = 4000;
        bandConfig.threshold = 10.0f;
        bandConfig.steps = 16;
        bandConfig.steerCount = 5;
        bandConfig.steerAngles[0] = 0;
        bandConfig.steerAngles[1] = 7;
        bandConfig.steerAngles[2] = 12;
        bandConfig.steerAngles[3] = -7;
        bandConfig.steerAngles[4] = -12;
        bandConfig.secondWeightCount = 4;
        bandConfig.secondWeights[0] = 3.0f;
        bandConfig.secondWeights[1] = 6.0f;
        bandConfig.secondWeights[2] = 12.0f;
        bandConfig.secondWeights[3] = 20.0f;
        bandConfig.secondPrfCount = 8;
        // The last four entries are twice the first four.
        bandConfig.secondPrfs[0] = 1250;
        bandConfig.secondPrfs[1] = 2000;
        bandConfig.secondPrfs[2] = 3200;
        bandConfig.secondPrfs[3] = 4000;
        bandConfig.secondPrfs[4] = 2500;
        bandConfig.secondPrfs[5] = 4000;
        bandConfig.secondPrfs[6] = 6400;
        bandConfig.secondPrfs[7] = 8000;
        bandConfig.secondSteps = 8;
        bandConfig.secondThreshold = 10.0f;
        bandConfig.secondSteerCount = 5;
        bandConfig.secondSteerAngles[0] = 0;
        bandConfig.secondSteerAngles[1] = 7;
        bandConfig.secondSteerAngles[2] = 12;
        bandConfig.secondSteerAngles[3] = -7;
        bandConfig.secondSteerAngles[4] = -12;
        bandConfig.levelCount = 3;
        bandConfig.levels[0] = 255;
        bandConfig.levels[1] = 128;
        bandConfig.levels[2] = 64;
        bandConfig.firstEnabled = true;
        bandConfig.secondEnabled = true;
        BaseSettings.HarmonicConfig harmonicConfig = new BaseSettings.HarmonicConfig();
        harmonicConfig.lineCount = 256;
        harmonicConfig.width = 128;
        harmonicConfig.step = 32;
        harmonicConfig.secondWidth = 128;
        harmonicConfig.secondStep = 32;
        BaseSettings baseSettings = new BaseSettings();
        baseSettings.signalConfig = signalConfig;
        baseSettings.signalEnabled = true;
        baseSettings.channelConfig = channelConfig;
        baseSettings.channelEnabled = true;
        baseSettings.bandConfig = bandConfig;
        baseSettings.bandEnabled = true;
        baseSettings.harmonicConfig = harmonicConfig;
        baseSettings.harmonicEnabled = true;
        ProbeConfig2 probeConfig = baseSettings.build(str);
        ScanItem scanItem = (ScanItem) probeConfig.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());
        // Compound starts switched on, but only when the item exists and resolves to a visible
        // element.
        if (scanItem != null && scanItem.resolveVisible() != null) {
            ((CompoundScanItem) scanItem.resolveVisible()).setFlagAndNotify(true);
        }
        FrameProcessor frameProcessor = new FrameProcessor();
        ModeTable2 modeTable2 = new ModeTable2();
        // B and BM use 256 lines with 0, which matches the 256-line processor registered for them
        // below. The other modes use the 128 signal lines with 32.
        modeTable2.addMode(Setting.ScanMode.MODE_B.toString(), signalConfig.sampleCount, 256, 0);
        modeTable2.addMode(Setting.ScanMode.MODE_BM.toString(), signalConfig.sampleCount, 256, 0);
        modeTable2.addMode(Setting.ScanMode.MODE_BC.toString(), signalConfig.sampleCount, signalConfig.lineCount, 32);
        modeTable2.addMode(Setting.ScanMode.MODE_BP.toString(), signalConfig.sampleCount, signalConfig.lineCount, 32);
        modeTable2.addMode(Setting.ScanMode.MODE_BD.toString(), signalConfig.sampleCount, signalConfig.lineCount, 32);
        frameProcessor.imageSource = modeTable2;
        LinkConfig linkConfig = new LinkConfig();
        linkConfig.outputCount = 2;
        linkConfig.inputCount = 2;
        linkConfig.configure(false, -1);
        // Assigned after configure, so the link always ends disabled whatever configure set.
        linkConfig.enabled = false;
        frameProcessor.spectrumSource = CompounderFactory.create(linkConfig);
        frameProcessor.colorSource = SignalTransformer.create(linkConfig);
        frameProcessor.pwSource = new BlockDataBuffer();
        frameProcessor.dopplerOverlay = new SettingsPacketBuilder();
        frameProcessor.averagingFilter = new Buffers.AveragingFilter(1);
        MasterCompounder masterCompounder = new MasterCompounder();
        float[] sampleSpacings = new float[4];
        for (int i = 0; i < 4; i++) {
            // Example: 770000 / 40,000,000 gives 0.01925, and 770000 / 10,000,000 gives 0.077.
            sampleSpacings[i] = (float) (770000.0 / signalConfig.sampleRates[i]);
        }
        MultiBandProcessor freq_composite = new MultiBandProcessor(signalConfig.lineCount, signalConfig.sampleCount, signalConfig.baseFrequency, signalConfig.clockGain, 7.0f, sampleSpacings, 0.4f);
        MultiBandProcessor multiBandProcessor = new MultiBandProcessor(harmonicConfig.lineCount, signalConfig.sampleCount, signalConfig.baseFrequency, signalConfig.clockGain, 7.0f, sampleSpacings, 0.4f);
        // The default processor works on 128 lines; B and BM go to the 256-line processor instead.
        masterCompounder.registerDefault(freq_composite);
        masterCompounder.register(multiBandProcessor, Setting.ScanMode.MODE_B.toString());
        masterCompounder.register(multiBandProcessor, Setting.ScanMode.MODE_BM.toString());
        frameProcessor.processor = masterCompounder;
        probeConfig.profile = frameProcessor;
        return probeConfig;
    }

    /**
     * The position argument is ignored. Code 144 gives +7, code 160 gives -7, and every other code
     * gives 0.
     */
    static class GainOffsetCurve implements GainFunction {
        GainOffsetCurve() {
        }

        @Override
        public float gainAt(int position, int code) {
            if (code == 144) {
                return 7.0f;
            }
            if (code != 160) {
                return 0.0f;
            }
            return -7.0f;
        }
    }
}
