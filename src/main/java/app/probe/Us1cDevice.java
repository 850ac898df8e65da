package app.probe;

import java.util.ArrayList;
import java.util.List;

public class Us1cDevice extends DeviceBase {
    Us1cDevice(String deviceName) {
        int idx = deviceName.indexOf(" ");
        // Same parsing as the SL-6H with a "USC" prefix: "X AB123" gives id "USC123" and letter
        // 'A'.
        id = ("USC" + deviceName.substring(idx + 3)).toUpperCase();
        model = "US-1C";
        letter = deviceName.charAt(idx + 1);
        name = deviceName;

        ProbeNode probe = buildProbe(ProbeType.PROBE_USB.toString() + "." + suffix() + "." + ChainSlot.TRANS_DEFAULT.toString());
        probes = new ArrayList<>();
        probes.add(probe);

        // Must follow filling probes, since createDefaultChain reads probes.get(0).
        graph = createDefaultChain();
    }

    @Override
    public ListController createController(MessageCodec codec) {
        UsbController ctrl = new UsbController(codec);
        // A fresh chain per controller; only the probes list is shared with graph.
        ctrl.settingsManager = ItemRegistry.forPipeline(createDefaultChain());
        ctrl.setDataPipe(ResponseFactory.create());
        ctrl.owner = this;
        return ctrl;
    }

    @Override
    public MessageCodec createCodec() {
        ProbeSession2 ch = new ProbeSession2();
        // Each call makes a new session on its own new UsbSocket.
        ch.attachSocket(new UsbSocket());
        return ch;
    }

    public NodeGraph createDefaultChain() {
        ScanItem fe = new ControlledSequence(false, false, probes, 0);
        ChainCollector collector = new ChainCollector();
        fe.addObserver(collector);
        collector.collect(((ProbeNode) probes.get(0)).config, ChainSlot.TRANS_DEFAULT.toString());

        ToggleSetting toggle = new ToggleSetting(true, true, false);
        return NodeGraph.fromNodes(toggle, fe);
    }

    ProbeNode buildProbe(String slot) {
        String cfgKey = slot + "." + ProbeConfig2.ScanMode.DEFAULT.toString();
        ProbeConfig2 config = configureSession(cfgKey);
        NodeGraph lowerGraph = config.config;

        List<ProbeConfig2> sessions = new ArrayList<>();
        sessions.add(config);

        ScanItem proc = new ChainProcessor(true, false, sessions, false);
        ChainLinker linker = new ChainLinker();
        linker.link(lowerGraph, ProbeConfig2.ScanMode.DEFAULT.toString());
        proc.addObserver(linker);

        NodeGraph chain = NodeGraph.fromNodes(proc);
        return new ProbeNode(slot, chain, config);
    }

    ProbeConfig2 configureSession(String slot) {
        BaseSettings.SignalConfig sigCfg = new BaseSettings.SignalConfig();
        sigCfg.radius = 60.0f;
        // π/3 radians is a 60-degree span; linear is false here, unlike the SL-6H.
        sigCfg.span = (float) (Math.PI / 3.0);
        sigCfg.linear = false;
        sigCfg.lineCount = 128;
        sigCfg.sampleCount = 512;
        // Frequencies are 20 MHz divided by 4.5, 8, 11 and 15.25, which gives about 4.444, 2.5,
        // 1.818 and 1.311 MHz.
        sigCfg.frequencies[0] = 20000000f / 4.5f;
        sigCfg.frequencies[1] = 20000000f / 8.0f;
        sigCfg.frequencies[2] = 20000000f / 11.0f;
        sigCfg.frequencies[3] = 20000000f / 15.25f;
        sigCfg.sampleLimits[0] = 512;
        sigCfg.sampleLimits[1] = 512;
        sigCfg.sampleLimits[2] = 512;
        sigCfg.sampleLimits[3] = 512;
        sigCfg.depths[0] = 90.0f;
        sigCfg.depths[1] = 160.0f;
        sigCfg.depths[2] = 220.0f;
        sigCfg.depths[3] = 305.0f;
        sigCfg.clock = 40000000.0f;
        sigCfg.decimations[0] = 9;
        sigCfg.decimations[1] = 16;
        sigCfg.decimations[2] = 22;
        sigCfg.decimations[3] = 31;
        // only the first 256 entries of the table are copied
        LookupTableBuilder locBuilder = new LookupTableBuilder(5);
        float[] oldLoc = locBuilder.build();
        // Both the built table and sigCfg.lookupTable must hold at least 256 entries or arraycopy
        // throws; entries of sigCfg.lookupTable past index 255 keep what they held.
        System.arraycopy(oldLoc, 0, sigCfg.lookupTable, 0, 256);

        BaseSettings.ChannelConfig tgcLower = new BaseSettings.ChannelConfig();
        tgcLower.type = 1;
        // With primaryCount and secondaryCount at 1, only column 0 of each row is set.
        tgcLower.primaryCount = 1;
        tgcLower.primaryValues[0][0] = 40.0f;
        tgcLower.primaryValues[1][0] = 60.0f;
        tgcLower.primaryValues[2][0] = 80.0f;
        tgcLower.primaryValues[3][0] = 100.0f;
        tgcLower.secondaryCount = 1;
        tgcLower.secondaryValues[0][0] = 40.0f;
        tgcLower.secondaryValues[1][0] = 60.0f;
        tgcLower.secondaryValues[2][0] = 80.0f;
        tgcLower.secondaryValues[3][0] = 100.0f;
        tgcLower.offsetCount = 1;
        tgcLower.offsets[0] = 0;
        tgcLower.offsets[1] = -7;
        tgcLower.offsets[2] = 7;
        tgcLower.lowerLimit = 3.5f;
        tgcLower.upperLimit = 5.0f;

        BaseSettings.BandConfig filterLower = new BaseSettings.BandConfig();
        filterLower.type = 1;
        filterLower.bandCount = 4;
        filterLower.bands[0] = 30.0f;
        filterLower.bands[1] = 60.0f;
        filterLower.bands[2] = 80.0f;
        filterLower.bands[3] = 100.0f;
        filterLower.gateSize = 10;
        filterLower.ensembleSize = 16;
        // Integer division: 512 / 3 gives 170, with the remainder dropped.
        filterLower.sampleCount = sigCfg.sampleCount / 3;
        filterLower.minLines = 16;
        filterLower.maxLines = 64;
        filterLower.rateCount = 4;
        filterLower.rates[0] = 1000;
        filterLower.rates[1] = 1250;
        filterLower.rates[2] = 1600;
        filterLower.rates[3] = 2000;
        filterLower.rateScale = 2.5f;
        filterLower.filterOrder = 16;
        filterLower.offsetCount = 1;
        filterLower.offsets[0] = 0;
        filterLower.depthCount = 4;
        filterLower.depths[0] = 40.0f;
        filterLower.depths[1] = 60.0f;
        filterLower.depths[2] = 80.0f;
        filterLower.depths[3] = 100.0f;
        filterLower.periodCount = 4;
        filterLower.periods[0] = 1250;
        filterLower.periods[1] = 1600;
        filterLower.periods[2] = 2000;
        filterLower.periods[3] = 2500;
        filterLower.windowSize = 8;
        filterLower.baseScale = 2.5f;
        filterLower.steerCount = 1;
        filterLower.steerOffsets[0] = 0;
        filterLower.levelCount = 3;
        filterLower.levels[0] = 255;
        filterLower.levels[1] = 128;
        filterLower.levels[2] = 64;
        filterLower.primaryEnabled = true;
        filterLower.secondaryEnabled = true;

        ProfileBuilder builder = new ProfileBuilder();
        builder.signal = sigCfg;
        builder.signalEnabled = true;
        builder.channel = tgcLower;
        builder.channelEnabled = true;
        builder.band = filterLower;
        builder.bandEnabled = true;

        // No harmonic section is set, so the profile is built from signal, channel and band
        // settings only.
        ProbeConfig2 config = builder.buildNamed(slot);

        FrameProcessor sink = new FrameBuilder2();
        // One scan table serves every mode: 512 samples, 128 lines and 32.
        sink.imageSource = ScanTable.create(sigCfg.sampleCount, sigCfg.lineCount, 32);

        LinkConfig cfg = new LinkConfig();
        cfg.outputCount = 2;
        cfg.inputCount = 2;
        cfg.configure(false, -1);
        // Here enabled is true when both factories receive cfg; it is assigned after configure, so
        // it overrides whatever configure set.
        cfg.enabled = true;
        sink.spectrumSource = CompounderFactory.create(cfg);
        sink.colorSource = SignalTransformer.create(cfg);
        sink.pwSource = new BlockDataBuffer();
        sink.dopplerOverlay = new FrameEncoder();
        sink.scanConverter = new Buffers.AveragingFilter(1);

        config.profile = sink;
        return config;
    }
}
