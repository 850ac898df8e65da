/*
 * Describes a wireless probe device. The constructor derives the device code and letter from the
 * name, then builds one probe channel and a settings pipeline. createSession gives each session
 * its own device object with a freshly built pipeline and a fixed gain table. createProbeConfig
 * fills the imaging profile from signal, channel, band and harmonic settings. It adds a mode
 * table, compounding and colour sources, and a master processor that uses a 256-line processor for
 * B and BM and a 128-line default for the remaining modes.
 */
package app.probe;

import java.util.ArrayList;

class WifiProbe extends BaseDevice {
    WifiProbe(String name) {
        // The code is "WHP" plus the name from three characters after the first space,
        // upper-cased, and the letter is the character right after that space. For "Probe X 12ab"
        // this gives letter 'X' and code "WHP12AB"; with no space, indexOf gives -1, so the code
        // uses the name from index 2 and the letter is its first character.
        int separator = name.indexOf(" ");
        code = ("WHP" + name.substring(separator + 3)).toUpperCase();
        model = "SH-2R";
        letter = name.charAt(separator + 1);
        this.name = name;
        ProbeNode node = createChannel(ProbeType.PROBE_WIFI.toString() + "." + getSuffix() + "." + ChainSlot.TRANS_DEFAULT.toString());
        // probes must be assigned before buildPipeline runs, because it reads probes.get(0).
        probes = new ArrayList<>();
        probes.add(node);
        pipeline = buildPipeline();
    }

    @Override
    public Channel createSession(MessageCodec codec) {
        UltrasoundDevice probe = new UltrasoundDevice(codec);
        // Builds a fresh pipeline for the session's settings instead of reusing the pipeline
        // field.
        probe.setSettingsManager(ItemRegistry.forPipeline(buildPipeline()));
        ConfigHolder dataPipe = ProfileFactory.create();
        dataPipe.gainFunction = new GainTable();
        probe.setDataPipe(dataPipe);
        probe.device = this;
        return probe;
    }

    @Override
    protected MessageCodec createStatus() {
        return new CodecDefault();
    }

    /**
     * The front end reports to the collector, which is bound to the first probe's config under the
     * default slot; the graph holds the channel set, the live switch and the front end in that
     * order.
     */
    public NodeGraph buildPipeline() {
        ScanItem frontEnd = new BeamformerFrontEnd(false, false, probes, 0);
        ChainCollector collector = new ChainCollector();
        frontEnd.addObserver(collector);
        collector.attach(((ProbeNode) this.probes.get(0)).config, ChainSlot.TRANS_DEFAULT.toString());
        LiveSwitch live = new LiveSwitch(true, true, false);
        ChannelSet channel = new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(), BaseDevice.extractId(this.name));
        return NodeGraph.fromNodes(channel, live, frontEnd);
    }

    /**
     * Returns +7 for sample block 144, -7 for block 160 and 0 for every other block, whatever the
     * line.
     */
    static class GainTable implements GainFunction {
        @Override
        public float gainAt(int line, int sampleBlock) {
            if (sampleBlock == 144) {
                return 7.0f;
            }
            if (sampleBlock == 160) {
                return -7.0f;
            }
            return 0.0f;
        }
    }

    /**
     * Builds the default-mode config for token, wraps it in a chain processor whose linker is
     * bound to that config's tree under the DEFAULT key, and returns both together as one probe
     * node.
     */
    ProbeNode createChannel(String token) {
        ProbeConfig2 config = createProbeConfig(token + "." + ProbeConfig2.ScanMode.DEFAULT.toString());
        NodeGraph configTree = config.config;
        ArrayList<ProbeConfig2> probeConfigs = new ArrayList<>();
        probeConfigs.add(config);
        ScanItem chainProc = new ChainProcessor(false, false, probeConfigs, false);
        ChainLinker linker = new ChainLinker();
        linker.attach(configTree, ProbeConfig2.ScanMode.DEFAULT.toString());
        chainProc.addObserver(linker);
        NodeGraph channelTree = NodeGraph.fromNodes(chainProc);
        ProbeNode probeNode = new ProbeNode(token, channelTree, config);
        return probeNode;
    }

    ProbeConfig2 createProbeConfig(String token) {
        BaseSettings.SignalConfig hwConfig = new BaseSettings.SignalConfig();
        hwConfig.startX = 30.0f;
        hwConfig.startY = 0.6401868f;
        hwConfig.enabled = false;
        hwConfig.width = 128;
        hwConfig.height = 512;
        // The four gains are 4e7 divided by 1, 2, 3 and 4; they also produce the depth
        // coefficients further down.
        hwConfig.gains[0] = 4.0E7f;
        hwConfig.gains[1] = 2.0E7f;
        hwConfig.gains[2] = 1.3333333E7f;
        hwConfig.gains[3] = 1.0E7f;
        hwConfig.levels[0] = 502;
        hwConfig.levels[1] = 502;
        hwConfig.levels[2] = 502;
        hwConfig.levels[3] = 502;
        hwConfig.scales[0] = 10.0f;
        hwConfig.scales[1] = 20.0f;
        hwConfig.scales[2] = 30.0f;
        hwConfig.scales[3] = 40.0f;
        hwConfig.rate = 8.0E7f;
        hwConfig.delays[0] = 2;
        hwConfig.delays[1] = 4;
        hwConfig.delays[2] = 6;
        hwConfig.delays[3] = 8;
        hwConfig.values = new LookupTableBuilder(5).build();
        BaseSettings.ChannelConfig auxo = new BaseSettings.ChannelConfig();
        auxo.mode = 0;
        auxo.count = 1;
        auxo.harmonicOffCurves[0][0] = 3.0f;
        auxo.harmonicOffCurves[1][0] = 6.0f;
        auxo.harmonicOffCurves[2][0] = 12.0f;
        auxo.harmonicOffCurves[3][0] = 20.0f;
        auxo.secondaryCount = 1;
        auxo.harmonicOnCurves[0][0] = 3.0f;
        auxo.harmonicOnCurves[1][0] = 6.0f;
        auxo.harmonicOnCurves[2][0] = 12.0f;
        auxo.harmonicOnCurves[3][0] = 20.0f;
        auxo.threshold = 16.0f;
        auxo.ratio = 20.0f;
        auxo.selectMode = 9;
        auxo.selectList[0] = 0;
        auxo.selectList[1] = 7;
        auxo.selectList[2] = 12;
        auxo.selectList[3] = -7;
        auxo.selectList[4] = -12;
        auxo.selectList[5] = 18;
        auxo.selectList[6] = -18;
        auxo.selectList[7] = 24;
        auxo.selectList[8] = -24;
        BaseSettings.BandConfig topo = new BaseSettings.BandConfig();
        topo.focusStart = 0;
        topo.rows = 4;
        topo.points[0] = 3.0f;
        topo.points[1] = 6.0f;
        topo.points[2] = 12.0f;
        topo.points[3] = 20.0f;
        topo.offsetA = 10;
        topo.scaleA = 16;
        // scaleB follows the height: 512 / 2 = 256.
        topo.scaleB = hwConfig.height / 2;
        topo.scaleC = 16;
        topo.scaleD = 64;
        topo.binCount = 4;
        topo.binTable[0] = 1000;
        topo.binTable[1] = 1600;
        topo.binTable[2] = 2500;
        topo.binTable[3] = 4000;
        topo.speechLevel = 10.0f;
        topo.stageCount = 16;
        topo.valueCount = 5;
        topo.valueList[0] = 0;
        topo.valueList[1] = 7;
        topo.valueList[2] = 12;
        topo.valueList[3] = -7;
        topo.valueList[4] = -12;
        topo.rowCount = 4;
        topo.rowValues[0] = 3.0f;
        topo.rowValues[1] = 6.0f;
        topo.rowValues[2] = 12.0f;
        topo.rowValues[3] = 20.0f;
        topo.channelCount = 8;
        topo.channelRanges[0] = 1250;
        topo.channelRanges[1] = 2000;
        topo.channelRanges[2] = 3200;
        topo.channelRanges[3] = 4000;
        topo.channelRanges[4] = 2500;
        topo.channelRanges[5] = 4000;
        topo.channelRanges[6] = 6400;
        topo.channelRanges[7] = 8000;
        topo.channelScale = 8;
        topo.focusDepth = 10.0f;
        topo.pathCount = 5;
        topo.pathAngles[0] = 0;
        topo.pathAngles[1] = 7;
        topo.pathAngles[2] = 12;
        topo.pathAngles[3] = -7;
        topo.pathAngles[4] = -12;
        topo.depthCount = 3;
        topo.weights[0] = 255;
        topo.weights[1] = 128;
        topo.weights[2] = 64;
        topo.enabled = true;
        topo.compressEnabled = true;
        BaseSettings.HarmonicConfig colorSettings = new BaseSettings.HarmonicConfig();
        colorSettings.baseFreq = 256;
        colorSettings.harmonicFreq = 128;
        colorSettings.step = 32;
        colorSettings.pulseFreq = 128;
        colorSettings.powerStep = 32;
        BaseSettings imageConfig = new ProfileBuilder();
        imageConfig.signal = hwConfig;
        imageConfig.signalEnabled = true;
        imageConfig.channel = auxo;
        imageConfig.extended = true;
        imageConfig.band = topo;
        imageConfig.main = true;
        imageConfig.harmonic = colorSettings;
        imageConfig.noiseFlag = true;
        ProbeConfig2 config = imageConfig.build(token);
        // When the compound item exists and resolves to a visible item, its flag is set on, so
        // compound starts switched on in this config.
        ScanItem settingItem = (ScanItem) config.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());
        if (settingItem != null && settingItem.resolveVisible() != null) {
            ((CompoundScanItem) settingItem.resolveVisible()).setFlagAndNotify(true);
        }
        FrameProcessor sink = new FrameProcessor();
        ModeTable2 lookupTable = new ModeTable2();
        // B and BM get 256 and 0 for the last two arguments, while BC, BP and BD get the 128-wide
        // width and 32.
        lookupTable.addMode(Setting.ScanMode.MODE_B.toString(), hwConfig.height, 256, 0);
        lookupTable.addMode(Setting.ScanMode.MODE_BM.toString(), hwConfig.height, 256, 0);
        lookupTable.addMode(Setting.ScanMode.MODE_BC.toString(), hwConfig.height, hwConfig.width, 32);
        lookupTable.addMode(Setting.ScanMode.MODE_BP.toString(), hwConfig.height, hwConfig.width, 32);
        lookupTable.addMode(Setting.ScanMode.MODE_BD.toString(), hwConfig.height, hwConfig.width, 32);
        sink.imageSource = lookupTable;
        LinkConfig linkState = new LinkConfig();
        linkState.lanes = 2;
        linkState.channels = 2;
        // enabled is assigned after configure(), so it ends false whatever configure() left there;
        // both sources below share this one object.
        linkState.configure(false, -1);
        linkState.enabled = false;
        sink.spectrumSource = CompounderFactory.create(linkState);
        sink.colorSource = SignalTransformer.create(linkState);
        sink.pwSource = new BlockDataBuffer();
        sink.dopplerOverlay = new SettingsPacketBuilder();
        sink.scanConverter = new AveragingFilter(1);
        MasterCompounder masterProcessor = new MasterCompounder();
        float[] depthCoeffs = new float[4];
        for (int i = 0; i < 4; i++) {
            // Computed in double and then cast: 770000 / 4e7 = 0.01925, and the other gains give
            // 0.0385, about 0.05775 and 0.077.
            depthCoeffs[i] = (float) (770000.0d / hwConfig.gains[i]);
        }
        MultiBandProcessor defaultProcessor = new MultiBandProcessor(hwConfig.width, hwConfig.height, hwConfig.startX, hwConfig.startY, 7.0f, depthCoeffs, 0.4f);
        // This processor is built with colorSettings.baseFreq (256) and registered for B and BM,
        // matching the 256 lines those modes get in the mode table. Other modes use the 128-line
        // default.
        MultiBandProcessor harmonicProc = new MultiBandProcessor(colorSettings.baseFreq, hwConfig.height, hwConfig.startX, hwConfig.startY, 7.0f, depthCoeffs, 0.4f);
        masterProcessor.registerDefault(defaultProcessor);
        masterProcessor.register(harmonicProc, Setting.ScanMode.MODE_B.toString());
        masterProcessor.register(harmonicProc, Setting.ScanMode.MODE_BM.toString());
        sink.processor = masterProcessor;
        config.profile = sink;
        return config;
    }
}
