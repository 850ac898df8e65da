package app.probe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * WLP device with one default session; the front-end chain is built from that session and stored
 * as the pipeline.
 */
class WlpProbe extends BaseDevice {
    WlpProbe(String name) {
        // The name must contain a space with at least two characters after it. The id is the
        // prefix plus the text starting three characters after the space, and the series is the
        // character just after the space. For "X A-12" the id is "WLP12" and the series is 'A'.
        // With no space, dash is -1, so the id starts at index 2 and the series is the first
        // character.
        int dash = name.indexOf(" ");
        this.id = ("WLP" + name.substring(dash + 3)).toUpperCase();
        this.model = "SL-3H";
        this.series = name.charAt(dash + 1);
        this.name = name;
        // createSession does not read probes, which is only assigned below.
        ProbeNode default_pn = createSession(ProbeType.PROBE_WIFI.toString() + "." + tag() + "." + ChainSlot.TRANS_DEFAULT.toString());
        this.probes = new ArrayList<>();
        this.probes.add(default_pn);
        // buildChain reads probes.get(0), so it must run after the default session is added.
        this.pipeline = buildChain();
    }

    @Override
    public Channel createChannel(MessageCodec codec) {
        UltrasoundDevice channel = new UltrasoundDevice(codec);
        // Each channel gets a newly built chain, not this.pipeline. Both chains still refer to the
        // same probes list and to the first session's config.
        channel.setSettingsManager(ItemRegistry.forPipeline(buildChain()));
        ConfigHolder configHolder = ProfileFactory.createWlp();
        configHolder.gainFunction = new TableSteerLookup();
        configHolder.tableSource = new CompoundParamsProvider();
        channel.setDataPipe(configHolder);
        channel.owner = this;
        return channel;
    }

    @Override
    protected MessageCodec createPacketFormat() {
        return new CodecDefault();
    }

    /**
     * Chain of channel set, live switch and front end. The collector reads the first session's
     * config, so probes must hold at least one session.
     */
    public NodeGraph buildChain() {
        ScanItem collector = new BeamformerFrontEnd(false, false, this.probes, 0);
        ChainCollector compoundProj = new ChainCollector();
        collector.addObserver(compoundProj);
        compoundProj.collect(this.probes.get(0).config, ChainSlot.TRANS_DEFAULT.toString());
        LiveSwitch capScene = new LiveSwitch(true, true, false);
        ChannelSet wlpFive = new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(), channelIdOf(this.name));
        return NodeGraph.fromNodes(wlpFive, capScene, collector);
    }

    /**
     * Wraps one DEFAULT-mode pipeline in a single-node graph. The pipeline id is the session name
     * plus a ".DEFAULT" suffix.
     */
    ProbeNode createSession(String origname) {
        ProbeConfig2 pConfig = createPipeline(origname + "." + ProbeConfig2.ScanMode.DEFAULT.toString());
        NodeGraph tx = pConfig.config;
        List<ProbeConfig2> pConfigs = new ArrayList<>();
        pConfigs.add(pConfig);
        ScanItem unit = new ChainProcessor(false, false, pConfigs, false);
        ChainLinker pcb = new ChainLinker();
        pcb.link(tx, ProbeConfig2.ScanMode.DEFAULT.toString());
        unit.addObserver(pcb);
        NodeGraph graph = NodeGraph.fromNodes(unit);
        return new ProbeNode(origname, graph, pConfig);
    }

    /**
     * Fixed WLP imaging parameters. The radio arrays are filled at indexes 0..3, and the
     * band-frequency loop below reads frequencies[0..3].
     */
    ProbeConfig2 createPipeline(String pipelineId) {
        ImageConfig.RadioParams radio = new ImageConfig.RadioParams();
        radio.scale = 100000.0f;
        radio.maxDepth = GainUtil.convert(25.6f);
        radio.enabled = true;
        radio.depthLimit = 25.6f;
        radio.channels = 128;
        radio.lines = 512;
        radio.frequencies[0] = 20000000.0f;
        radio.frequencies[1] = 13333333.3f;
        radio.frequencies[2] = 10000000.0f;
        radio.frequencies[3] = 6666666.7f;
        radio.pulseLengths[0] = 502;
        radio.pulseLengths[1] = 502;
        radio.pulseLengths[2] = 502;
        radio.pulseLengths[3] = 502;
        radio.gains[0] = 20.0f;
        radio.gains[1] = 30.0f;
        radio.gains[2] = 40.0f;
        radio.gains[3] = 60.0f;
        radio.sampleRate = 40000000.0f;
        radio.taps[0] = 2;
        radio.taps[1] = 3;
        radio.taps[2] = 4;
        radio.taps[3] = 6;
        radio.table = new LookupTableBuilder(5).build();

        ImageConfig.ExposureSettings exposure = new ImageConfig.ExposureSettings();
        exposure.start = 0;
        exposure.end = 1;
        exposure.exposures[0][0] = 6.0f;
        exposure.exposures[1][0] = 12.0f;
        exposure.exposures[2][0] = 20.0f;
        exposure.exposures[3][0] = 30.0f;
        exposure.exposureCount = 1;
        exposure.altExposures[0][0] = 4.0f;
        exposure.altExposures[1][0] = 9.0f;
        exposure.altExposures[2][0] = 15.0f;
        exposure.altExposures[3][0] = 25.0f;
        exposure.peak = 10.0f;
        exposure.limit = 13.2f;
        // steps matches the three offsets set below.
        exposure.steps = 3;
        exposure.offsets[0] = 0;
        exposure.offsets[1] = 7;
        exposure.offsets[2] = -7;


        ImageConfig.BufferParams colorRow = new ImageConfig.BufferParams();
        colorRow.start = 0;
        colorRow.end = 4;
        colorRow.coeffs[0] = 6.0f;
        colorRow.coeffs[1] = 12.0f;
        colorRow.coeffs[2] = 20.0f;
        colorRow.coeffs[3] = 30.0f;
        colorRow.window = 10;
        colorRow.overlap = 16;
        // 512 lines / 2 = 256.
        colorRow.half = radio.lines / 2;
        colorRow.minSize = 16;
        colorRow.maxSize = 64;
        // count matches the eight bandFrequencies entries; clocks also holds eight.
        colorRow.count = 8;
        colorRow.bandFrequencies[0] = 1250;
        colorRow.bandFrequencies[1] = 1600;
        colorRow.bandFrequencies[2] = 3200;
        colorRow.bandFrequencies[3] = 4000;
        colorRow.bandFrequencies[4] = 2500;
        colorRow.bandFrequencies[5] = 3200;
        colorRow.bandFrequencies[6] = 4000;
        colorRow.bandFrequencies[7] = 6400;
        colorRow.ratio = 6.6666665f;
        colorRow.order = 4;
        colorRow.bandGains[0] = 8.0f;
        colorRow.bandGains[1] = 8.0f;
        colorRow.bandGains[2] = 8.0f;
        colorRow.bandGains[3] = 6.6666665f;
        colorRow.bits = 16;
        // levels and groups both match the five angle entries; groupCount matches the three masks.
        colorRow.levels = 5;
        colorRow.angles[0] = 0;
        colorRow.angles[1] = 7;
        colorRow.angles[2] = 12;
        colorRow.angles[3] = -7;
        colorRow.angles[4] = -12;
        colorRow.taps = 4;
        colorRow.thresholds[0] = 6.0f;
        colorRow.thresholds[1] = 12.0f;
        colorRow.thresholds[2] = 20.0f;
        colorRow.thresholds[3] = 30.0f;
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
        colorRow.scaleFactor = 6.6666665f;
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
        colorBase.width = 256;
        colorBase.colorWidth = 128;
        colorBase.colorStep = 32;
        colorBase.powerWidth = 128;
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
        // Compounding is switched on only when the compound node exists and is visible. Its
        // visible form must be a CompoundScanItem, or the cast throws.
        if (compound != null && compound.resolveVisible() != null) {
            ((CompoundScanItem) compound.resolveVisible()).setFlagAndNotify(true);
        }
        FrameProcessor profile = new FrameProcessor();
        ModeTable2 table = new ModeTable2();
        // B and BM use a fixed width of 256 with 0 as the last argument. BC, BP and BD use
        // radio.channels (128) with 32.
        table.addMode(Setting.ScanMode.MODE_B.toString(), radio.lines, 256, 0);
        table.addMode(Setting.ScanMode.MODE_BM.toString(), radio.lines, 256, 0);
        table.addMode(Setting.ScanMode.MODE_BC.toString(), radio.lines, radio.channels, 32);
        table.addMode(Setting.ScanMode.MODE_BP.toString(), radio.lines, radio.channels, 32);
        table.addMode(Setting.ScanMode.MODE_BD.toString(), radio.lines, radio.channels, 32);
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
            // 770000 / frequency: 20 MHz gives 0.0385, 13.33 MHz gives 0.05775, 10 MHz gives
            // 0.077, and 6.67 MHz gives about 0.1155.
            bandFrequencies[i] = (float) (385000.0 * 2.0 / radio.frequencies[i]);
        }
        MultiBandProcessor compound3M = new MultiBandProcessor(radio.channels, radio.lines, radio.scale, radio.maxDepth, 7.0f, bandFrequencies, 1.0f);
        MultiBandProcessor compound2D = new MultiBandProcessor(colorBase.width, radio.lines, radio.scale, radio.maxDepth, 7.0f, bandFrequencies, 1.0f, 0.15f, false);
        // B and BM are registered by name with the colorBase-width processor; the channel-width
        // one is the default.
        compounder.registerDefault(compound3M);
        compounder.register(compound2D, Setting.ScanMode.MODE_B.toString());
        compounder.register(compound2D, Setting.ScanMode.MODE_BM.toString());
        profile.processor = compounder;
        pipeline.profile = profile;
        return pipeline;
    }


    /**
     * Decodes a packed value into compound map entries.
     */
    static class CompoundParamsProvider implements MapSource {
        @Override
        public Map lookup(int value, int flags) {
            Map map = new HashMap<>();
            boolean enabled = false;
            // bit 7 enables compounding, bits 2..5 select the steering angle
            if (((value & 128) > 0)) {
                map.put("compound_enabled", true);
                enabled = true;
            }
            // compound_enabled is only ever put as true, never as false, while
            // compound_steer_degree is always present. Levels 0 and 9..15 keep 0 degrees. Example:
            // 136 has bit 7 set, and (136 & 60) >> 2 = 2, giving 12 degrees.
            float degree = 0;
            if (enabled) {
                int level = (value & 60) >> 2;
                switch (level) {
                    case 1:
                        degree = 7.0f;
                        break;
                    case 2:
                        degree = 12.0f;
                        break;
                    case 3:
                        degree = -7.0f;
                        break;
                    case 4:
                        degree = -12.0f;
                        break;
                    case 5:
                        degree = 18.0f;
                        break;
                    case 6:
                        degree = -18.0f;
                        break;
                    case 7:
                        degree = 24.0f;
                        break;
                    case 8:
                        degree = -24.0f;
                        break;
                }
            }
            map.put("compound_steer_degree", degree);
            return map;
        }
    }

    /**
     * Maps an output code to a steering angle; steerAngle is not read. Codes not listed return 0,
     * as 128 does. Example: 136 gives -7.
     */
    static class TableSteerLookup implements GainFunction {
        @Override
        public float gainAt(int steerAngle, int output) {
            float degree = 0;
            if (output == 128) {
                degree = 0;
            } else if (output == 136) {
                degree = -7.0f;
            } else if (output == 144) {
                degree = -12.0f;
            } else if (output == 136) {
                degree = 7.0f;
            } else if (output == 144) {
                degree = 12.0f;
            } else if (output == 152) {
                degree = -18.0f;
            } else if (output == 160) {
                degree = 18.0f;
            } else if (output == 168) {
                degree = -24.0f;
            } else if (output == 176) {
                degree = 24.0f;
            }
            return degree;
        }

    }
}
