package app.probe;

import java.util.ArrayList;

class WifiProbe extends BaseDevice {
    WifiProbe(String name) {
        // The name is split at its first space. series is the next character, and the id takes the
        // rest starting three characters after the space, so "ABC D-1234" gives series 'D' and id
        // WHP1234. With no space, indexOf returns -1, so series is the first character.
        int separator = name.indexOf(" ");
        deviceId = ("WHP" + name.substring(separator + 3)).toUpperCase();
        model = "SH-2R";
        series = name.charAt(separator + 1);
        fullName = name;
        ProbeNode node = createChannel(ProbeType.PROBE_WIFI.toString() + "." + getModelKey() + "." + ProbeNode.ProbeSessionKind.TRANS_DEFAULT.toString());
        // nodes must be set before buildPipeline runs, because it reads nodes.get(0).
        nodes = new ArrayList<>();
        nodes.add(node);
        pipeline = buildPipeline();
    }

    @Override
    public Channel createSession(MessageCodec codec) {
        UltrasoundDevice probe = new UltrasoundDevice(codec);
        // Each session gets its settings from a freshly built pipeline rather than the one stored
        // in pipeline.
        probe.setSettingsManager(ItemRegistry.forPipeline(buildPipeline()));
        ConfigHolder dataPipe = ProfileFactory.createHolder();
        dataPipe.gainFunction = new GainTable();
        probe.setDataPipe(dataPipe);
        probe.owner = this;
        return probe;
    }

    @Override
    protected MessageCodec createSettings() {
        return new CodecDefault();
    }

    public NodeGraph buildPipeline() {
        ScanItem frontEnd = new BeamformerFrontEnd(false, false, nodes, 0);
        ChainCollector collector = new ChainCollector();
        frontEnd.addObserver(collector);
        collector.addEntry(((ProbeNode) this.nodes.get(0)).probeConfig, ChainCollector.SessionKind.TRANS_DEFAULT.toString());
        LiveSwitch live = new LiveSwitch(true, true, false);
        ChannelSet channel = new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(), BaseDevice.extractCode(fullName));
        return NodeGraph.fromNodes(channel, live, frontEnd);
    }

    /**
     * Offsets depend only on the sample block: +7 at 144, -7 at 160 and 0 elsewhere. line is
     * ignored.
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

    ProbeNode createChannel(String token) {
        ProbeConfig2 config = createProbeConfig(token + "." + ProbeConfig2.ScanMode.DEFAULT.toString());
        NodeGraph configTree = config.config;
        ArrayList<ProbeConfig2> probeConfigs = new ArrayList<>();
        probeConfigs.add(config);
        ScanItem chainProc = new ChainProcessor(false, false, probeConfigs, false);
        ChainLinker linker = new ChainLinker();
        linker.link(configTree, ChainLinker.ChainLinkRole.DEFAULT.toString());
        chainProc.addObserver(linker);
        NodeGraph channelTree = NodeGraph.fromNodes(chainProc);
        ProbeNode probeNode = new ProbeNode(token, channelTree, config);
        return probeNode;
    }

    ProbeConfig2 createProbeConfig(String token) {
        ImageConfig.RadioParams hwConfig = new ImageConfig.RadioParams();
        hwConfig.baseGain = 30.0f;
        hwConfig.ratio = 0.6401868f;
        hwConfig.useSecondary = false;
        hwConfig.lineCount = 128;
        hwConfig.sampleCount = 512;
        // Each frequency equals maxFreq divided by the matching divider, e.g. 8.0E7 / 6 =
        // 1.3333333E7. Keep freqs, dividers and maxFreq in step.
        hwConfig.freqs[0] = 4.0E7f;
        hwConfig.freqs[1] = 2.0E7f;
        hwConfig.freqs[2] = 1.3333333E7f;
        hwConfig.freqs[3] = 1.0E7f;
        hwConfig.voltages[0] = 502;
        hwConfig.voltages[1] = 502;
        hwConfig.voltages[2] = 502;
        hwConfig.voltages[3] = 502;
        hwConfig.steps[0] = 10.0f;
        hwConfig.steps[1] = 20.0f;
        hwConfig.steps[2] = 30.0f;
        hwConfig.steps[3] = 40.0f;
        hwConfig.maxFreq = 8.0E7f;
        hwConfig.dividers[0] = 2;
        hwConfig.dividers[1] = 4;
        hwConfig.dividers[2] = 6;
        hwConfig.dividers[3] = 8;
        hwConfig.lookup = new LookupTableBuilder(5).build();
        ImageConfig.ExposureSettings auxo = new ImageConfig.ExposureSettings();
        auxo.startIndex = 0;
        auxo.stepCount = 1;
        auxo.ranges[0][0] = 3.0f;
        auxo.ranges[1][0] = 6.0f;
        auxo.ranges[2][0] = 12.0f;
        auxo.ranges[3][0] = 20.0f;
        auxo.rangeCount = 1;
        auxo.limits[0][0] = 3.0f;
        auxo.limits[1][0] = 6.0f;
        auxo.limits[2][0] = 12.0f;
        auxo.limits[3][0] = 20.0f;
        auxo.minValue = 16.0f;
        auxo.maxValue = 20.0f;
        auxo.defaultIndex = 9;
        auxo.offsets[0] = 0;
        auxo.offsets[1] = 7;
        auxo.offsets[2] = 12;
        auxo.offsets[3] = -7;
        auxo.offsets[4] = -12;
        auxo.offsets[5] = 18;
        auxo.offsets[6] = -18;
        auxo.offsets[7] = 24;
        auxo.offsets[8] = -24;
        ImageConfig.BufferParams topo = new ImageConfig.BufferParams();
        topo.startIndex = 0;
        topo.stepCount = 4;
        topo.ranges[0] = 3.0f;
        topo.ranges[1] = 6.0f;
        topo.ranges[2] = 12.0f;
        topo.ranges[3] = 20.0f;
        topo.count = 10;
        topo.sampleBase = 16;
        // This is half the sample count, 256 here.
        topo.lineCount = hwConfig.sampleCount / 2;
        topo.rowsPerGroup = 16;
        topo.columns = 64;
        topo.groups = 4;
        topo.delays[0] = 1000;
        topo.delays[1] = 1600;
        topo.delays[2] = 2500;
        topo.delays[3] = 4000;
        topo.scale = 10.0f;
        topo.gate = 16;
        topo.depth = 5;
        topo.phases[0] = 0;
        topo.phases[1] = 7;
        topo.phases[2] = 12;
        topo.phases[3] = -7;
        topo.phases[4] = -12;
        topo.sweeps = 4;
        topo.weights[0] = 3.0f;
        topo.weights[1] = 6.0f;
        topo.weights[2] = 12.0f;
        topo.weights[3] = 20.0f;
        topo.taps = 8;
        topo.sampleRates[0] = 1250;
        topo.sampleRates[1] = 2000;
        topo.sampleRates[2] = 3200;
        topo.sampleRates[3] = 4000;
        topo.sampleRates[4] = 2500;
        topo.sampleRates[5] = 4000;
        topo.sampleRates[6] = 6400;
        topo.sampleRates[7] = 8000;
        topo.pages = 8;
        topo.threshold = 10.0f;
        topo.bins = 5;
        topo.shifts[0] = 0;
        topo.shifts[1] = 7;
        topo.shifts[2] = 12;
        topo.shifts[3] = -7;
        topo.shifts[4] = -12;
        topo.repeat = 3;
        topo.masks[0] = 255;
        topo.masks[1] = 128;
        topo.masks[2] = 64;
        topo.enabled = true;
        topo.active = true;
        ImageConfig.ColorSettings colorSettings = new ImageConfig.ColorSettings();
        colorSettings.lineCount = 256;
        colorSettings.colorLines = 128;
        colorSettings.colorGate = 32;
        colorSettings.pwLines = 128;
        colorSettings.pwGate = 32;
        ImageConfig imageConfig = new ImageConfig();
        imageConfig.radioParams = hwConfig;
        imageConfig.hasRadioParams = true;
        imageConfig.exposureSettings = auxo;
        imageConfig.hasExposureSettings = true;
        imageConfig.bufferParams = topo;
        imageConfig.hasBufferParams = true;
        imageConfig.colorSettings = colorSettings;
        imageConfig.hasColorSettings = true;
        ProbeConfig2 config = imageConfig.build(token);
        ScanItem settingItem = (ScanItem) config.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());
        // Compound is switched on by default, but only when the built config has a visible
        // compound item.
        if (settingItem != null && settingItem.resolveVisible() != null) {
            ((CompoundScanItem) settingItem.resolveVisible()).setFlagAndNotify(true);
        }
        FrameProcessor sink = new FrameProcessor();
        ModeTable2 lookupTable = new ModeTable2();
        // B and BM use 256 lines with 0 as the last argument. BC, BP and BD use lineCount 128 and
        // 32.
        lookupTable.addMode(Setting.ScanMode.MODE_B.toString(), hwConfig.sampleCount, 256, 0);
        lookupTable.addMode(Setting.ScanMode.MODE_BM.toString(), hwConfig.sampleCount, 256, 0);
        lookupTable.addMode(Setting.ScanMode.MODE_BC.toString(), hwConfig.sampleCount, hwConfig.lineCount, 32);
        lookupTable.addMode(Setting.ScanMode.MODE_BP.toString(), hwConfig.sampleCount, hwConfig.lineCount, 32);
        lookupTable.addMode(Setting.ScanMode.MODE_BD.toString(), hwConfig.sampleCount, hwConfig.lineCount, 32);
        sink.imageSource = lookupTable;
        LinkConfig linkState = new LinkConfig();
        linkState.primaryLevel = 2;
        linkState.secondaryLevel = 2;
        linkState.configure(false, -1);
        // enabled is cleared after configure, so the factories below receive a link state with
        // enabled false.
        linkState.enabled = false;
        sink.spectrumSource = CompounderFactory.create(linkState);
        sink.colorSource = SignalTransformer.create(linkState);
        sink.pwSource = new BlockDataBuffer();
        sink.dopplerOverlay = new SettingsPacketBuilder();
        sink.scanConverter = new Buffers.AveragingFilter(1);
        MasterCompounder masterProcessor = new MasterCompounder();
        float[] depthCoeffs = new float[4];
        // Each coefficient is 770000 divided by a frequency, e.g. 770000 / 4.0E7 = 0.01925 and
        // 770000 / 1.0E7 = 0.077.
        for (int i = 0; i < 4; i++) {
            depthCoeffs[i] = (float) (770000.0d / hwConfig.freqs[i]);
        }
        MultiBandProcessor defaultProcessor = new MultiBandProcessor(hwConfig.lineCount, hwConfig.sampleCount, hwConfig.baseGain, hwConfig.ratio, 7.0f, depthCoeffs, 0.4f);
        // This processor is built with colorSettings.lineCount (256) and registered for B and BM,
        // matching the 256 lines those modes get in the mode table. Other modes use the 128-line
        // default.
        MultiBandProcessor harmonicProc = new MultiBandProcessor(colorSettings.lineCount, hwConfig.sampleCount, hwConfig.baseGain, hwConfig.ratio, 7.0f, depthCoeffs, 0.4f);
        masterProcessor.registerDefault(defaultProcessor);
        masterProcessor.register(harmonicProc, Setting.ScanMode.MODE_B.toString());
        masterProcessor.register(harmonicProc, Setting.ScanMode.MODE_BM.toString());
        sink.processor = masterProcessor;
        config.profile = sink;
        return config;
    }
}
