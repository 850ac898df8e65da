package app.probe;

import java.util.ArrayList;
import java.util.List;

/**
 * ULC device with one default session; the front-end chain is built from that session and stored
 * as the pipeline.
 */
class UlcProbe extends BaseDevice {

    UlcProbe(String name) {
        int dash = name.indexOf(" ");
        // Same parsing as the WLP probe: "X A-12" gives the id "ULC12" and the series 'A'. The
        // name needs a space followed by at least two characters.
        this.id = ("ULC" + name.substring(dash + 3)).toUpperCase();
        this.model = "UL-15";
        this.series = name.charAt(dash + 1);
        this.name = name;
        // createSession does not read probes, which is only assigned below.
        ProbeNode default_pn = createSession(ProbeType.PROBE_WIFI.toString() + "." + tag() + "." + ChainSlot.TRANS_DEFAULT.toString());
        this.probes = new ArrayList<>();
        this.probes.add(default_pn);
        // buildChain reads probes.get(0), so it must follow the add.
        this.pipeline = buildChain();

    }

    @Override
    public Channel createChannel(MessageCodec codec) {
        UltrasoundDevice channel = new UltrasoundDevice(codec);
        // A newly built chain for each channel, sharing the probes list and the first session's
        // config with this.pipeline.
        channel.setSettingsManager(ItemRegistry.forPipeline(buildChain()));
        ConfigHolder configHolder = ProfileFactory.createUlc();
        // Only a gain function is set here; no table source is assigned.
        configHolder.gainFunction = new SteerDegreeLookup();
        channel.setDataPipe(configHolder);

        channel.owner = this;
        return channel;
    }

    @Override
    protected MessageCodec createPacketFormat() {
        return new CodecDefault();
    }

    /**
     * Needs at least one session in probes, because the collector reads the first session's
     * config.
     */
    public NodeGraph buildChain() {
        ScanItem link = new BeamformerFrontEnd(false, false, this.probes, 0);
        ChainCollector collector = new ChainCollector();
        link.addObserver(collector);
        collector.collect(this.probes.get(0).config, ChainSlot.TRANS_DEFAULT.toString());
        LiveSwitch overlay = new LiveSwitch(true, true, false);
        ChannelSet ultrax = new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(), channelIdOf(this.name));
        return NodeGraph.fromNodes(ultrax, overlay, link);
    }

    /**
     * Single-node graph around one DEFAULT-mode pipeline named with a ".DEFAULT" suffix.
     */
    ProbeNode createSession(String origname) {
        ProbeConfig2 pConfig = createPipeline(origname + "." + ProbeConfig2.ScanMode.DEFAULT.toString());
        NodeGraph tx = pConfig.config;
        List<ProbeConfig2> pConfigs = new ArrayList<>();
        pConfigs.add(pConfig);
        ScanItem engine = new ChainProcessor(false, false, pConfigs, false);
        ChainLinker linker = new ChainLinker();
        linker.link(tx, ProbeConfig2.ScanMode.DEFAULT.toString());
        engine.addObserver(linker);
        NodeGraph graph = NodeGraph.fromNodes(engine);
        return new ProbeNode(origname, graph, pConfig);
    }


    /**
     * Fixed ULC imaging parameters; the radio arrays are filled at indexes 0..3.
     */
    ProbeConfig2 createPipeline(String pipelineId) {
        ImageConfig.RadioParams radio = new ImageConfig.RadioParams();
        radio.scale = 100000.0f;
        radio.maxDepth = GainUtil.convert(14.4f);
        radio.enabled = true;
        radio.depthLimit = 19.2f;
        radio.channels = 192;
        radio.lines = 512;
        radio.frequencies[0] = 40000000.0f;
        radio.frequencies[1] = 20000000.0f;
        radio.frequencies[2] = 13333333.3f;
        radio.frequencies[3] = 10000000.0f;
        radio.pulseLengths[0] = 502;
        radio.pulseLengths[1] = 502;
        radio.pulseLengths[2] = 502;
        radio.pulseLengths[3] = 502;
        radio.gains[0] = 10.0f;
        radio.gains[1] = 20.0f;
        radio.gains[2] = 30.0f;
        radio.gains[3] = 40.0f;
        radio.sampleRate = 80000000.0f;
        radio.taps[0] = 2;
        radio.taps[1] = 4;
        radio.taps[2] = 6;
        radio.taps[3] = 8;
        radio.table = new LookupTableBuilder(5).build();


        ImageConfig.ExposureSettings exposure = new ImageConfig.ExposureSettings();
        exposure.start = 0;
        exposure.end = 1;
        exposure.exposures[0][0] = 3.0f;
        exposure.exposures[1][0] = 6.0f;
        exposure.exposures[2][0] = 12.0f;
        exposure.exposures[3][0] = 20.0f;
        exposure.exposureCount = 1;
        exposure.altExposures[0][0] = 3.0f;
        exposure.altExposures[1][0] = 6.0f;
        exposure.altExposures[2][0] = 12.0f;
        exposure.altExposures[3][0] = 20.0f;
        exposure.peak = 16.0f;
        exposure.limit = 20.0f;
        // steps matches the three offsets set below.
        exposure.steps = 3;
        exposure.offsets[0] = 0;
        exposure.offsets[1] = 7;
        exposure.offsets[2] = -7;


        ImageConfig.BufferParams colorRow = new ImageConfig.BufferParams();
        colorRow.start = 0;
        colorRow.end = 4;
        colorRow.coeffs[0] = 3.0f;
        colorRow.coeffs[1] = 6.0f;
        colorRow.coeffs[2] = 12.0f;
        colorRow.coeffs[3] = 20.0f;
        colorRow.window = 10;
        colorRow.overlap = 16;
        // 512 lines / 2 = 256.
        colorRow.half = radio.lines / 2;
        colorRow.minSize = 16;
        colorRow.maxSize = 64;
        // count matches the four bandFrequencies entries, and extraCount matches the four
        // extraWeights.
        colorRow.count = 4;
        colorRow.bandFrequencies[0] = 1600;
        colorRow.bandFrequencies[1] = 3200;
        colorRow.bandFrequencies[2] = 4000;
        colorRow.bandFrequencies[3] = 6400;
        colorRow.ratio = 10.0f;
        colorRow.order = 4;
        colorRow.bandGains[0] = 13.0f;
        colorRow.bandGains[1] = 10.0f;
        colorRow.bandGains[2] = 10.0f;
        colorRow.bandGains[3] = 10.0f;
        colorRow.bits = 16;
        // levels and groups match the five angle entries; groupCount matches the three masks.
        colorRow.levels = 5;
        colorRow.angles[0] = 0;
        colorRow.angles[1] = 7;
        colorRow.angles[2] = 12;
        colorRow.angles[3] = -7;
        colorRow.angles[4] = -12;
        colorRow.taps = 4;
        colorRow.thresholds[0] = 3.0f;
        colorRow.thresholds[1] = 6.0f;
        colorRow.thresholds[2] = 12.0f;
        colorRow.thresholds[3] = 20.0f;
        colorRow.stride = 8;
        colorRow.clocks[0] = 1250;
        colorRow.clocks[1] = 2000;
        colorRow.clocks[2] = 3200;
        colorRow.clocks[3] = 4000;
        colorRow.clocks[4] = 2500;
        colorRow.clocks[5] = 4000;
        colorRow.clocks[6] = 6400;
        colorRow.clocks[7] = 8000;
        colorRow.rate = 8;
        colorRow.scaleFactor = 10.0f;
        colorRow.extraCount = 4;
        colorRow.extraWeights[0] = 13.0f;
        colorRow.extraWeights[1] = 10.0f;
        colorRow.extraWeights[2] = 10.0f;
        colorRow.extraWeights[3] = 10.0f;
        colorRow.groups = 5;
        colorRow.groupAngles[0] = 0;
        colorRow.groupAngles[1] = 7;
        colorRow.groupAngles[2] = 12;
        colorRow.groupAngles[3] = -7;
        colorRow.groupAngles[4] = -12;
        colorRow.groupCount = 3;
        colorRow.masks[0] = 255;
        colorRow.masks[1] = 128;
        colorRow.masks[2] = 64;
        colorRow.enabled = true;
        colorRow.active = true;

        ImageConfig.ColorSettings colorBase = new ImageConfig.ColorSettings();
        colorBase.width = 192;
        colorBase.colorWidth = 192;
        colorBase.colorStep = 32;
        colorBase.powerWidth = 192;
        colorBase.powerStep = 32;

        ImageConfig imgConfig = new ImageConfig();
        imgConfig.radio = radio;
        imgConfig.radioSet = true;
        imgConfig.exposure = exposure;
        imgConfig.exposureSet = true;
        imgConfig.buffer = colorRow;
        imgConfig.bufferSet = true;
        imgConfig.color = colorBase;
        imgConfig.colorSet = true;

        ProbeConfig2 pipeline = imgConfig.createConfig(pipelineId);
        ScanItem compound = (ScanItem) pipeline.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());
        // Compounding is turned on only for a visible compound node whose visible form is a
        // CompoundScanItem.
        if (compound != null && compound.resolveVisible() != null) {
            ((CompoundScanItem) compound.resolveVisible()).setFlagAndNotify(true);
        }
        FrameProcessor profile = new FrameProcessor();
        ModeTable2 table = new ModeTable2();
        // All mode widths come from colorBase, so each is 192.
        table.addMode(Setting.ScanMode.MODE_B.toString(), radio.lines, colorBase.width, 0);
        table.addMode(Setting.ScanMode.MODE_BM.toString(), radio.lines, colorBase.width, 0);
        table.addMode(Setting.ScanMode.MODE_BC.toString(), radio.lines, colorBase.colorWidth, 32);
        table.addMode(Setting.ScanMode.MODE_BP.toString(), radio.lines, colorBase.colorWidth, 32);
        table.addMode(Setting.ScanMode.MODE_BD.toString(), radio.lines, colorBase.powerWidth, 32);
        profile.imageSource = table;
        LinkConfig link = new LinkConfig();
        link.outputCount = 2;
        link.inputCount = 2;
        link.configure(false, -1);
        link.shared = false;
        profile.spectrumSource = CompounderFactory.create(link);
        profile.colorSource = SignalTransformer.create(link);
        profile.pwSource = new BlockDataBuffer();
        profile.dopplerOverlay = new SettingsPacketBuilder();
        profile.scanConverter = new Buffers.AveragingFilter(1);
        MasterCompounder compounder = new MasterCompounder();
        float[] bandFrequencies = new float[4];
        for (int i = 0; i < bandFrequencies.length; ++i) {
            // 770000 / frequency: 40 MHz gives 0.01925, 20 MHz gives 0.0385, 13.33 MHz gives
            // 0.05775, and 10 MHz gives 0.077.
            bandFrequencies[i] = (float) (385000.0 * 2.0 / radio.frequencies[i]);
        }
        MultiBandProcessor compound3M = new MultiBandProcessor(radio.channels, radio.lines, radio.scale, radio.maxDepth, 7.0f, bandFrequencies, 1.0f);
        MultiBandProcessor compound2D = new MultiBandProcessor(colorBase.width, radio.lines, radio.scale, radio.maxDepth, 7.0f, bandFrequencies, 1.0f);
        // B and BM use the colorBase-width processor; the default uses radio.channels. Here both
        // widths are 192.
        compounder.registerDefault(compound3M);
        compounder.register(compound2D, Setting.ScanMode.MODE_B.toString());
        compounder.register(compound2D, Setting.ScanMode.MODE_BM.toString());
        profile.processor = compounder;
        pipeline.profile = profile;
        return pipeline;
    }

    /**
     * angle is not read. Example: 129 gives 7 and 131 gives -7. Any other low nibble, or a missing
     * bit 7, gives 0.
     */
    static class SteerDegreeLookup implements GainFunction {
        @Override
        public float gainAt(int angle, int steer) {
            float degree = 0;
            // bit 7 enables steering, the low nibble selects the direction
            if ((steer & 128) > 0) {
                int level = steer & 0x0F;
                if (level == 1) {
                    degree = 7.0f;
                } else if (level == 3) {
                    degree = -7.0f;
                }
            }
            return degree;
        }

    }


}
