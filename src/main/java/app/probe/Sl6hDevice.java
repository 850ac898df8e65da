package app.probe;

import java.util.ArrayList;
import java.util.List;

class Sl6hDevice extends DeviceBase {
    Sl6hDevice(String deviceName) {
        // The name needs a space followed by at least two more characters, or substring throws.
        // For "X AB123", idx is 1, the id is "WLP123" and letter is 'A'. With no space, idx is -1,
        // so the id takes the name from its third character and letter is its first.
        int idx = deviceName.indexOf(" ");
        id = ("WLP" + deviceName.substring(idx + 3)).toUpperCase();
        model = "SL-6H";
        letter = deviceName.charAt(idx + 1);
        name = deviceName;

        ProbeNode probe = buildProbe(ProbeType.PROBE_WIFI.toString() + "." + suffix() + "." + ChainSlot.TRANS_DEFAULT.toString());
        probes = new ArrayList<>();
        probes.add(probe);

        // createDefaultChain reads probes.get(0), so probes must be filled before this call.
        graph = createDefaultChain();
    }

    @Override
    public ListController createController(MessageCodec codec) {
        UltrasoundDevice ctrl = new UltrasoundDevice(codec);
        // Builds a fresh chain rather than reusing graph, so the controller gets its own front
        // end, switch and channel nodes; only the probes list is shared.
        ctrl.setSettingsManager(ItemRegistry.forPipeline(createDefaultChain()));
        ConfigHolder profile = ProfileFactory.create();
        profile.gainFunction = new GainCurve();
        ctrl.setDataPipe(profile);
        ctrl.owner = this;
        return ctrl;
    }

    @Override
    protected MessageCodec createCodec() {
        return new CodecDefault();
    }

    public NodeGraph createDefaultChain() {
        ScanItem fe = new BeamformerFrontEnd(false, false, probes, 0);
        ChainCollector collector = new ChainCollector();
        fe.addObserver(collector);
        // Requires probes to be non-empty with a ProbeNode first; the cast throws otherwise.
        collector.collect(((ProbeNode) probes.get(0)).config, ChainSlot.TRANS_DEFAULT.toString());

        LiveSwitch sw = new LiveSwitch(true, true, false);
        ChannelSet channel = new ChannelSet(true, false,
                Setting.WifiModule.WIFI_MODUAL_BM23.toString(),
                resolveAddress(name));
        // Nodes are passed in the order channel, switch, front end.
        return NodeGraph.fromNodes(channel, sw, fe);
    }

    ProbeNode buildProbe(String slot) {
        // The session is keyed by slot followed by "." and the default scan mode's name.
        String cfgKey = slot + "." + ProbeConfig2.ScanMode.DEFAULT.toString();
        ProbeConfig2 config = configureSession(cfgKey);
        NodeGraph lowerGraph = config.config;

        List<ProbeConfig2> sessions = new ArrayList<>();
        sessions.add(config);

        ScanItem proc = new ChainProcessor(false, false, sessions, false);
        ChainLinker linker = new ChainLinker();
        linker.link(lowerGraph, ProbeConfig2.ScanMode.DEFAULT.toString());
        proc.addObserver(linker);

        NodeGraph chain = NodeGraph.fromNodes(proc);
        return new ProbeNode(slot, chain, config);
    }

    ProbeConfig2 configureSession(String slot) {
        BaseSettings.SignalConfig sigCfg = new BaseSettings.SignalConfig();
        sigCfg.radius = 100000.0f;
        sigCfg.span = GainUtil.convert(38.4f);
        sigCfg.linear = true;
        sigCfg.width = 38.4f;
        sigCfg.lineCount = 128;
        sigCfg.sampleCount = 512;

        sigCfg.frequencies[0] = 20000000.0f;
        sigCfg.frequencies[1] = 10000000.0f;
        sigCfg.frequencies[2] = 20000000.0f / 3.0f;
        sigCfg.frequencies[3] = 4000000.0f;

        sigCfg.sampleLimits[0] = 502;
        sigCfg.sampleLimits[1] = 502;
        sigCfg.sampleLimits[2] = 502;
        sigCfg.sampleLimits[3] = 502;

        sigCfg.depths[0] = 20.0f;
        sigCfg.depths[1] = 40.0f;
        sigCfg.depths[2] = 60.0f;
        sigCfg.depths[3] = 100.0f;

        sigCfg.clock = 40000000.0f;

        // Each frequency equals clock divided by its decimation. 40 MHz divided by 2, 4, 6 and 10
        // gives 20, 10, about 6.667 and 4 MHz, which are frequencies[0..3], so change both arrays
        // together.
        sigCfg.decimations[0] = 2;
        sigCfg.decimations[1] = 4;
        sigCfg.decimations[2] = 6;
        sigCfg.decimations[3] = 10;

        sigCfg.lookupTable = new LookupTableBuilder(5).build();

        BaseSettings.ChannelConfig tgcLower = new BaseSettings.ChannelConfig();
        tgcLower.type = 0;
        tgcLower.primaryCount = 2;
        tgcLower.primaryValues[0][0] = 6.0f; tgcLower.primaryValues[0][1] = 15.0f;
        tgcLower.primaryValues[1][0] = 9.0f; tgcLower.primaryValues[1][1] = 20.0f;
        tgcLower.primaryValues[2][0] = 12.0f; tgcLower.primaryValues[2][1] = 25.0f;
        tgcLower.primaryValues[3][0] = 15.0f; tgcLower.primaryValues[3][1] = 30.0f;
        tgcLower.secondaryCount = 2;
        tgcLower.secondaryValues[0][0] = 4.0f; tgcLower.secondaryValues[0][1] = 9.0f;
        tgcLower.secondaryValues[1][0] = 9.0f; tgcLower.secondaryValues[1][1] = 15.0f;
        tgcLower.secondaryValues[2][0] = 9.0f; tgcLower.secondaryValues[2][1] = 20.0f;
        tgcLower.secondaryValues[3][0] = 12.0f; tgcLower.secondaryValues[3][1] = 25.0f;
        tgcLower.lowerLimit = 7.5f;
        tgcLower.upperLimit = 10.0f;
        tgcLower.offsetCount = 3;
        tgcLower.offsets[0] = 0;
        tgcLower.offsets[1] = 7;
        tgcLower.offsets[2] = -7;

        BaseSettings.BandConfig filterLower = new BaseSettings.BandConfig();
        filterLower.type = 0;
        filterLower.bandCount = 4;
        filterLower.bands[0] = 6.0f;
        filterLower.bands[1] = 12.0f;
        filterLower.bands[2] = 20.0f;
        filterLower.bands[3] = 25.0f;
        filterLower.gateSize = 10;
        filterLower.ensembleSize = 16;
        // 512 / 2 gives 256 samples for this stage.
        filterLower.sampleCount = sigCfg.sampleCount / 2;
        filterLower.minLines = 16;
        filterLower.maxLines = 64;
        filterLower.rateCount = 4;
        filterLower.rates[0] = 1250;
        filterLower.rates[1] = 2000;
        filterLower.rates[2] = 3200;
        filterLower.rates[3] = 4000;
        filterLower.rateScale = 6.6666665f;
        filterLower.filterOrder = 16;
        // Each count field matches the number of entries set right after it.
        filterLower.offsetCount = 5;
        filterLower.offsets[0] = 0;
        filterLower.offsets[1] = 7;
        filterLower.offsets[2] = 12;
        filterLower.offsets[3] = -7;
        filterLower.offsets[4] = -12;
        filterLower.depthCount = 4;
        filterLower.depths[0] = 6.0f;
        filterLower.depths[1] = 12.0f;
        filterLower.depths[2] = 20.0f;
        filterLower.depths[3] = 25.0f;
        // periods[4..7] are twice periods[0..3], and the first four repeat rates[0..3].
        filterLower.periodCount = 8;
        filterLower.periods[0] = 1250;
        filterLower.periods[1] = 2000;
        filterLower.periods[2] = 3200;
        filterLower.periods[3] = 4000;
        filterLower.periods[4] = 2500;
        filterLower.periods[5] = 4000;
        filterLower.periods[6] = 6400;
        filterLower.periods[7] = 8000;
        filterLower.windowSize = 8;
        filterLower.baseScale = 8.0f;
        filterLower.scaleCount = 4;
        filterLower.scales[0] = 5.0f;
        filterLower.scales[1] = 5.0f;
        filterLower.scales[2] = 5.0f;
        filterLower.scales[3] = 40.0f / 9.0f;
        filterLower.steerCount = 5;
        filterLower.steerOffsets[0] = 0;
        filterLower.steerOffsets[1] = 7;
        filterLower.steerOffsets[2] = 12;
        filterLower.steerOffsets[3] = -7;
        filterLower.steerOffsets[4] = -12;
        filterLower.levelCount = 3;
        filterLower.levels[0] = 255;
        filterLower.levels[1] = 128;
        filterLower.levels[2] = 64;
        filterLower.primaryEnabled = true;
        filterLower.secondaryEnabled = true;

        BaseSettings.HarmonicConfig harmonic = new BaseSettings.HarmonicConfig();
        harmonic.lineCount = 256;
        harmonic.blockSize = 128;
        harmonic.blockStep = 32;
        harmonic.secondaryBlockSize = 128;
        harmonic.secondaryBlockStep = 32;

        BaseSettings builder = new BaseSettings();
        builder.signal = sigCfg;
        builder.signalEnabled = true;
        builder.channel = tgcLower;
        builder.channelEnabled = true;
        builder.band = filterLower;
        builder.bandEnabled = true;
        builder.harmonic = harmonic;
        builder.harmonicEnabled = true;

        ProbeConfig2 config = builder.build(slot);

        ScanItem cpdNode = (ScanItem) config.config.nodesByKey
                .get(Setting.ImageFeature.COMPOUND.toString());
        // The compound flag is set only when the built graph has a COMPOUND node that resolves to
        // a visible item; otherwise this step is skipped. The resolved item must be a
        // CompoundScanItem or the cast throws.
        if (cpdNode != null && cpdNode.resolveVisible() != null) {
            ((CompoundScanItem) cpdNode.resolveVisible()).setFlagAndNotify(true);
        }

        FrameProcessor sink = new FrameProcessor();

        ModeTable2 imageStrategy = new ModeTable2();
        // B and BM use 256 lines and 0, while BC, BP and BD use lineCount (128) and 32. Keep these
        // in step with harmonic.lineCount and sigCfg.lineCount.
        imageStrategy.put(Setting.ScanMode.MODE_B.toString(),
                sigCfg.sampleCount, 256, 0);
        imageStrategy.put(Setting.ScanMode.MODE_BM.toString(),
                sigCfg.sampleCount, 256, 0);
        imageStrategy.put(Setting.ScanMode.MODE_BC.toString(),
                sigCfg.sampleCount, sigCfg.lineCount, 32);
        imageStrategy.put(Setting.ScanMode.MODE_BP.toString(),
                sigCfg.sampleCount, sigCfg.lineCount, 32);
        imageStrategy.put(Setting.ScanMode.MODE_BD.toString(),
                sigCfg.sampleCount, sigCfg.lineCount, 32);
        sink.imageSource = imageStrategy;

        LinkConfig cfg = new LinkConfig();
        cfg.outputCount = 2;
        cfg.inputCount = 2;
        cfg.configure(false, -1);
        // enabled is assigned after configure, so it is false when both factories receive this
        // same cfg, whatever configure left there.
        cfg.enabled = false;
        sink.spectrumSource = CompounderFactory.create(cfg);
        sink.colorSource = SignalTransformer.create(cfg);
        sink.pwSource = new BlockDataBuffer();
        sink.dopplerOverlay = new SettingsPacketBuilder();
        sink.scanConverter = new Buffers.AveragingFilter(1);

        MasterCompounder cpd = new MasterCompounder();

        float[] pitch = new float[4];
        for (int i = 0; i < 4; i++) {
            // pitch[i] is 770000 divided by that frequency: 0.0385 at 20 MHz, 0.077 at 10 MHz,
            // about 0.1155 at 6.667 MHz and 0.1925 at 4 MHz.
            pitch[i] = (float) (770000.0 / sigCfg.frequencies[i]);
        }

        MultiBandProcessor defaultBand = new MultiBandProcessor(
                sigCfg.lineCount, sigCfg.sampleCount,
                sigCfg.radius, sigCfg.span,
                7.0f, pitch, 1.0f);

        MultiBandProcessor harmonicBand = new MultiBandProcessor(
                harmonic.lineCount, sigCfg.sampleCount,
                sigCfg.radius, sigCfg.span,
                7.0f, pitch, 1.0f);

        cpd.registerDefault(defaultBand);
        // B and BM get the 256-line harmonic processor, matching the 256 lines their image entries
        // use; defaultBand is built with lineCount, 128.
        cpd.register(harmonicBand, Setting.ScanMode.MODE_B.toString());
        cpd.register(harmonicBand, Setting.ScanMode.MODE_BM.toString());
        sink.processor = cpd;

        config.profile = sink;
        return config;
    }

    // +7 for code 144, -7 for code 160, 0 for any other code
    static class GainCurve implements GainFunction {
        @Override
        public float gainAt(int pitchIdx, int flags) {
            if (flags == 144) return 7.0f;
            if (flags == 160) return -7.0f;
            return 0.0f;
        }
    }
}
