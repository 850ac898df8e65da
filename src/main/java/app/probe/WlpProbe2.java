package app.probe;

import app.probe.AveragingFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Probe description built around one probe node. The constructor fills probes before building the
 * pipeline, because buildChain reads probes.get(0).
 */
class WlpProbe2 extends DeviceBase {
    WlpProbe2(String description) {
        // Without a space, indexOf gives -1, so the name starts at index 2 and the variant is the
        // first character.
        int spaceIndex = description.indexOf(" ");
        // Example: "X 1-ab" has its space at 1, so the name is "WLP" + "ab" uppercased, giving
        // "WLPAB". A description shorter than spaceIndex + 3 throws here.
        this.name = ("WLP" + description.substring(spaceIndex + 3)).toUpperCase();
        this.model = "SL-5HS";
        this.variant = description.charAt(spaceIndex + 1);
        this.address = description;
        // createProbe does not read this.probes, so it can run before the list is assigned.
        ProbeNode probe = this.createProbe(DeviceBase.ProbeType.PROBE_USB.toString() + "." + this.getPortName() + "." + ChainSlot.TRANS_DEFAULT.toString());
        ArrayList probeList = new ArrayList();
        this.probes = probeList;
        probeList.add(probe);
        // This must come after the probe is added, or probes.get(0) fails inside buildChain.
        this.pipeline = this.buildChain();
    }

    @Override
    public ListController openConnection(MessageCodec cb) {
        UltrasoundDevice dev = new UltrasoundDevice(cb);
        dev.setSettingsManager(ItemRegistry.forPipeline(this.buildChain()));
        ConfigHolder cfg = ResponseFactory.create();
        // This probe's data pipe uses AttenuationTable to map gain codes.
        cfg.gainFunction = new WlpProbe2.AttenuationTable();
        dev.setDataPipe(cfg);
        dev.owner = this;
        return dev;
    }

    @Override
    protected MessageCodec createCodec() {
        ProbeSession2 session = new ProbeSession2();
        session.attachSocket(new Sl6cDevice());
        return session;
    }

    /**
     * Every call creates new nodes. Only the first probe's config is registered with the
     * collector, so probes must not be empty.
     */
    public NodeGraph buildChain() {
        ScanItem transducer = new ControlledSequence(false, false, this.probes, 0);
        ChainCollector collector = new ChainCollector();
        transducer.addObserver(collector);
        collector.register(((ProbeNode)this.probes.get(0)).config, ChainSlot.TRANS_DEFAULT.toString());
        ToggleSetting presence = new ToggleSetting(true, true, false);
        // Node order is the channel set, then the presence toggle, then the transducer sequence.
        return NodeGraph.fromNodes(new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(), DeviceBase.channelOf(this.address)), presence, transducer);
    }

    /**
     * The config key is the probe key with the default scan mode appended. The graph holds a
     * single PwData switch linked to that config's chain.
     */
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
     * The counts below must match the number of entries filled in each array. Examples:
     * sampleCount 9 covers offsets[0..8], offsetCount 5 covers offsets[0..4], and rateCount 8
     * covers rates[0..7].
     */
    ProbeConfig2 createConfig(String key) {
        BaseSettings.SignalConfig signal = new BaseSettings.SignalConfig();
        signal.prf = 100000.0F;
        signal.gain = GainUtil.scale(38.4F);
        signal.enabled = true;
        signal.frequency = 38.4F;
        signal.depth = 128;
        signal.width = 512;
        signal.powers[0] = 20000000.0F;
        signal.powers[1] = 1.0E7F;
        signal.powers[2] = 6666666.5F;
        signal.powers[3] = 4000000.0F;
        signal.lines[0] = 502;
        signal.lines[1] = 502;
        signal.lines[2] = 502;
        signal.lines[3] = 502;
        signal.thresholds[0] = 20.0F;
        signal.thresholds[1] = 40.0F;
        signal.thresholds[2] = 60.0F;
        signal.thresholds[3] = 100.0F;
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
        row[0] = 12.0F;
        row[1] = 25.0F;
        row = channel.gainTable[3];
        row[0] = 15.0F;
        row[1] = 30.0F;
        channel.columns = 2;
        row = channel.limitTable[0];
        row[0] = 4.0F;
        row[1] = 9.0F;
        row = channel.limitTable[1];
        row[0] = 9.0F;
        row[1] = 15.0F;
        row = channel.limitTable[2];
        row[0] = 9.0F;
        row[1] = 20.0F;
        row = channel.limitTable[3];
        row[0] = 12.0F;
        row[1] = 25.0F;
        channel.gainStep = 7.5F;
        channel.gainMax = 10.0F;
        channel.sampleCount = 9;
        channel.offsets[0] = 0;
        channel.offsets[1] = 7;
        channel.offsets[2] = 12;
        channel.offsets[3] = -7;
        channel.offsets[4] = -12;
        channel.offsets[5] = 18;
        channel.offsets[6] = -18;
        channel.offsets[7] = 24;
        channel.offsets[8] = -24;
        BaseSettings.BandConfig band = new BaseSettings.BandConfig();
        band.startIndex = 0;
        band.count = 4;
        band.gains[0] = 6.0F;
        band.gains[1] = 12.0F;
        band.gains[2] = 20.0F;
        band.gains[3] = 25.0F;
        band.rows = 10;
        band.segmentSize = 16;
        // Integer half of the scan width: 512 / 2 = 256.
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
        band.offsetCount = 5;
        band.offsets[0] = 0;
        band.offsets[1] = 7;
        band.offsets[2] = 12;
        band.offsets[3] = -7;
        band.offsets[4] = -12;
        band.levelCount = 4;
        band.levels[0] = 6.0F;
        band.levels[1] = 12.0F;
        band.levels[2] = 20.0F;
        band.levels[3] = 25.0F;
        band.rateCount = 8;
        band.rates[0] = 1250;
        band.rates[1] = 2000;
        band.rates[2] = 3200;
        band.rates[3] = 4000;
        band.rates[4] = 2500;
        band.rates[5] = 4000;
        band.rates[6] = 6400;
        band.rates[7] = 8000;
        band.rateStep = 8;
        band.ratePitch = 6.6666665F;
        band.stepCount = 5;
        band.steps[0] = 0;
        band.steps[1] = 7;
        band.steps[2] = 12;
        band.steps[3] = -7;
        band.steps[4] = -12;
        band.weightCount = 3;
        band.weights[0] = 255;
        band.weights[1] = 128;
        band.weights[2] = 64;
        band.useFilter = true;
        band.useSmoothing = true;
        BaseSettings.HarmonicConfig harmonic = new BaseSettings.HarmonicConfig();
        harmonic.lines = 256;
        harmonic.samples = 128;
        harmonic.step = 32;
        harmonic.maxSamples = 128;
        harmonic.offset = 32;
        ProfileBuilder builder = new ProfileBuilder();
        builder.signal = signal;
        builder.signalEnabled = true;
        builder.channel = channel;
        builder.channelEnabled = true;
        builder.band = band;
        builder.bandEnabled = true;
        builder.harmonic = harmonic;
        builder.harmonicEnabled = true;
        ProbeConfig2 config = builder.buildNamed(key);
        // The compound node may be absent from the built chain, or may have no visible item. The
        // flag is set only when both exist.
        ScanItem compound = (ScanItem)config.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());
        if (compound != null && compound.resolveVisible() != null) {
            ((CompoundScanItem)compound.resolveVisible()).setFlagAndNotify(true);
        }

        FrameProcessor frame = new FrameBuilder2();
        ModeTable2 modeTable = new ModeTable2();
        // B and BM frames use a fixed 256 with a 0 last argument. The colour and Doppler modes use
        // signal.depth (128) and 32.
        modeTable.add(Setting.ScanMode.MODE_B.toString(), signal.width, 256, 0);
        modeTable.add(Setting.ScanMode.MODE_BM.toString(), signal.width, 256, 0);
        modeTable.add(Setting.ScanMode.MODE_BC.toString(), signal.width, signal.depth, 32);
        modeTable.add(Setting.ScanMode.MODE_BP.toString(), signal.width, signal.depth, 32);
        modeTable.add(Setting.ScanMode.MODE_BD.toString(), signal.width, signal.depth, 32);
        frame.imageSource = modeTable;
        LinkConfig linkConfig = new LinkConfig();
        linkConfig.mode = 2;
        linkConfig.channelMode = 2;
        // enabled is assigned after configure, so its final value is false whatever configure set.
        linkConfig.configure(false, -1);
        linkConfig.enabled = false;
        frame.spectrumSource = CompounderFactory.create(linkConfig);
        frame.colorSource = SignalTransformer.create(linkConfig);
        frame.pwSource = new BlockDataBuffer();
        frame.dopplerOverlay = new FrameEncoder();
        frame.scanConverter = new AveragingFilter(1);
        MasterCompounder compounder = new MasterCompounder();
        float[] attenuation = new float[4];

        // attenuation[i] = 7.7e5 / powers[i]. That gives 7.7e5 / 2e7 = 0.0385, then 0.077, about
        // 0.1155, and 7.7e5 / 4e6 = 0.1925. A zero power gives Infinity rather than an exception.
        for (int i = 0; i < 4; ++i) {
            attenuation[i] = (float)(7.7E5D / (double)signal.powers[i]);
        }

        // There are two processors with the same signal and attenuation. One has signal.depth
        // (128) rows and the other has harmonic.lines (256) rows.
        MultiBandProcessor profile = new MultiBandProcessor(signal.depth, signal.width, signal.prf, signal.gain, 7.0F, attenuation, 1.0F);
        MultiBandProcessor profile2 = new MultiBandProcessor(harmonic.lines, signal.width, signal.prf, signal.gain, 7.0F, attenuation, 1.0F);
        // B and BM use the 256-row processor, matching their 256 entry in the mode table. Every
        // other mode falls back to the default.
        compounder.registerDefault(profile);
        compounder.register(profile2, Setting.ScanMode.MODE_B.toString());
        compounder.register(profile2, Setting.ScanMode.MODE_BM.toString());
        frame.processor = compounder;
        config.profile = frame;
        return config;
    }

    /**
     * Maps a gain code to a gain value. The index argument is never used.
     */
    static class AttenuationTable implements GainFunction {
        @Override
        public float gainAt(int index, int code) {
            // Codes 128 to 176 in steps of 8 map to the values below. Any other code yields 0.
            if (code == 128) {
                return 0.0F;
            } else if (code == 136) {
                return -7.0F;
            } else if (code == 144) {
                return -12.0F;
            } else if (code == 136) {
                return 7.0F;
            } else if (code == 144) {
                return 12.0F;
            } else if (code == 152) {
                return -18.0F;
            } else if (code == 160) {
                return 18.0F;
            } else if (code == 168) {
                return -24.0F;
            } else {
                return code == 176 ? 24.0F : 0.0F;
            }
        }
    }
}
