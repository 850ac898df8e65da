package app.probe;

import app.probe.AveragingFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Probe description built around one probe node. probes must be filled before buildChain, which
 * reads probes.get(0).
 */
class UlpProbe extends DeviceBase {
    UlpProbe(String description) {
        // If there is no space, indexOf returns -1, so the name comes from index 2 and the variant
        // from index 0.
        int spaceIndex = description.indexOf(" ");
        // Example: "X 1-ab" gives the name "ULPAB" and the variant '1'. Input shorter than
        // spaceIndex + 3 throws.
        this.name = ("ULP" + description.substring(spaceIndex + 3)).toUpperCase();
        this.model = "UL-1E";
        this.variant = description.charAt(spaceIndex + 1);
        this.address = description;
        ProbeNode probe = this.createProbe(DeviceBase.ProbeType.PROBE_USB.toString() + "." + this.getPortName() + "." + ChainSlot.TRANS_DEFAULT.toString());
        ArrayList probeList = new ArrayList();
        this.probes = probeList;
        probeList.add(probe);
        // This must follow probeList.add, or buildChain fails on the empty list.
        this.pipeline = this.buildChain();
    }

    @Override
    public ListController openConnection(MessageCodec cb) {
        UltrasoundDevice dev = new UltrasoundDevice(cb);
        // Each connection gets its own freshly built chain. No gain function is attached to the
        // data pipe.
        dev.setSettingsManager(ItemRegistry.forPipeline(this.buildChain()));
        dev.setDataPipe(ResponseFactory.create());
        dev.owner = this;
        return dev;
    }

    @Override
    public MessageCodec createCodec() {
        ProbeSession2 session = new ProbeSession2();
        session.attachSocket(new PresetTable());
        return session;
    }

    /**
     * This builds new nodes on every call. Only the first probe's config is registered.
     */
    public NodeGraph buildChain() {
        ScanItem transducer = new ControlledSequence(false, false, this.probes, 0);
        ChainCollector collector = new ChainCollector();
        transducer.addObserver(collector);
        collector.register(((ProbeNode)this.probes.get(0)).config, ChainSlot.TRANS_DEFAULT.toString());
        ToggleSetting presence = new ToggleSetting(true, true, false);
        return NodeGraph.fromNodes(new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(), DeviceBase.channelOf(this.address)), presence, transducer);
    }

    ProbeNode createProbe(String key) {
        ProbeConfig2 config = this.createConfig(key + "." + ProbeConfig2.ScanMode.DEFAULT.toString());
        NodeGraph configChain = config.config;
        List configs = new ArrayList();
        configs.add(config);
        ScanItem pwSourceSwitch = new PwData(false, false, configs, false);
        ChainLinker linker = new ChainLinker();
        linker.link(configChain, ProbeConfig2.ScanMode.DEFAULT.toString());
        pwSourceSwitch.addObserver(linker);
        NodeGraph graph = NodeGraph.fromNodes(pwSourceSwitch);
        return new ProbeNode(key, graph, config);
    }

    /**
     * Array counts must match the entries filled. Examples: offsetCount 1 and stepCount 1 cover
     * index 0 only, and rateCount 4 covers rates[0..3].
     */
    ProbeConfig2 createConfig(String key) {
        BaseSettings.SignalConfig signal = new BaseSettings.SignalConfig();
        signal.prf = 100000.0F;
        signal.gain = GainUtil.scale(33.6F);
        signal.enabled = true;
        signal.depth = 160;
        signal.width = 512;
        signal.powers[0] = 20000000.0F;
        signal.powers[1] = 1.0E7F;
        signal.powers[2] = 6666666.5F;
        signal.powers[3] = 5000000.0F;
        signal.lines[0] = 502;
        signal.lines[1] = 502;
        signal.lines[2] = 502;
        signal.lines[3] = 502;
        signal.thresholds[0] = 20.0F;
        signal.thresholds[1] = 40.0F;
        signal.thresholds[2] = 60.0F;
        signal.thresholds[3] = 80.0F;
        signal.limit = 4.0E7F;
        signal.steps[0] = 2;
        signal.steps[1] = 4;
        signal.steps[2] = 6;
        signal.steps[3] = 8;
        signal.phases = new PhaseTable(5).build();
        BaseSettings.ChannelConfig channel = new BaseSettings.ChannelConfig();
        channel.startIndex = 0;
        channel.count = 2;
        float[] row = channel.gainTable[0];
        row[0] = 6.0F;
        row[1] = 15.0F;
        row = channel.gainTable[1];
        row[0] = 9.0F;
        row[1] = 20.0F;
        row = channel.gainTable[2];
        row[0] = 9.0F;
        row[1] = 25.0F;
        row = channel.gainTable[3];
        row[0] = 9.0F;
        row[1] = 30.0F;
        channel.columns = 2;
        row = channel.limitTable[0];
        row[0] = 6.0F;
        row[1] = 15.0F;
        row = channel.limitTable[1];
        row[0] = 9.0F;
        row[1] = 20.0F;
        row = channel.limitTable[2];
        row[0] = 9.0F;
        row[1] = 25.0F;
        row = channel.limitTable[3];
        row[0] = 9.0F;
        row[1] = 30.0F;
        channel.gainStep = 7.5F;
        channel.gainMax = 10.0F;
        BaseSettings.BandConfig band = new BaseSettings.BandConfig();
        band.startIndex = 0;
        band.count = 4;
        band.gains[0] = 9.0F;
        band.gains[1] = 15.0F;
        band.gains[2] = 20.0F;
        band.gains[3] = 30.0F;
        band.rows = 10;
        band.segmentSize = 16;
        // Integer half of the width: 512 / 2 = 256.
        band.halfWidth = signal.width / 2;
        band.packetSize = 16;
        band.packetCount = 64;
        band.frequencyCount = 4;
        band.frequencies[0] = 1250;
        band.frequencies[1] = 2000;
        band.frequencies[2] = 3200;
        band.frequencies[3] = 4000;
        band.pitch = 6.6666665F;
        band.offsetRange = 16;
        band.offsetCount = 1;
        band.offsets[0] = 0;
        band.levelCount = 4;
        band.levels[0] = 9.0F;
        band.levels[1] = 15.0F;
        band.levels[2] = 20.0F;
        band.levels[3] = 30.0F;
        band.rateCount = 4;
        band.rates[0] = 1600;
        band.rates[1] = 2500;
        band.rates[2] = 4000;
        band.rates[3] = 6400;
        band.rateStep = 8;
        band.ratePitch = 6.6666665F;
        band.stepCount = 1;
        band.steps[0] = 0;
        band.weightCount = 3;
        band.weights[0] = 255;
        band.weights[1] = 128;
        band.weights[2] = 64;
        band.useFilter = true;
        band.useSmoothing = true;
        ProfileBuilder builder = new ProfileBuilder();
        builder.signal = signal;
        builder.signalEnabled = true;
        builder.channel = channel;
        builder.channelEnabled = true;
        builder.band = band;
        builder.bandEnabled = true;
        ProbeConfig2 config = builder.buildNamed(key);
        FrameProcessor frame = new FrameBuilder2();
        // One image source serves all modes here, sized by width 512, depth 160 and 32.
        frame.imageSource = ModeTableFactory.create(signal.width, signal.depth, 32);

        LinkConfig linkConfig = new LinkConfig();
        linkConfig.mode = 2;
        linkConfig.pulsed = false;
        linkConfig.linked = true;
        frame.spectrumSource = CompounderFactory.create(linkConfig);
        frame.colorSource = SignalTransformer.create(linkConfig);
        frame.pwSource = new BlockDataBuffer();
        frame.dopplerOverlay = new FrameEncoder();
        frame.scanConverter = new AveragingFilter(0);
        float[] attenuation = new float[4];

        // attenuation[i] = 7.7e5 / powers[i]. That gives 0.0385, 0.077, about 0.1155, and 7.7e5 /
        // 5e6 = 0.154.
        for (int i = 0; i < 4; ++i) {
            attenuation[i] = (float)(7.7E5D / (double)signal.powers[i]);
        }

        MultiBandProcessor bandProcessor = new MultiBandProcessor(signal.depth, signal.width, signal.prf, signal.gain, 7.0F, attenuation, 1.0F);
        // A single processor sized by signal.depth (160) handles every mode.
        frame.processor = bandProcessor;
        config.profile = frame;
        return config;
    }
}
