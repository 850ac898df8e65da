/*
 * Describes one wireless ultrasound probe: the constructor parses its display name into a code and
 * a letter, builds one default probe node carrying a full imaging pipeline, then builds the device
 * chain that wraps that node. createPipeline fills signal, channel, band and harmonic settings
 * with fixed values, hands them to a profile builder, and attaches a frame processor with a
 * per-mode table and band compounders. createSession(MessageCodec) gives each channel its own
 * freshly built chain and a steering-angle gain function. The probe list must be filled before
 * buildChain runs, because buildChain reads its first entry.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

class UlcProbe extends BaseDevice {

    UlcProbe(String name) {
        // The name is split at its first space: letter is the character right after it, and code
        // takes everything from two characters past the letter. For "X Ab12", dash is 1, letter is
        // 'A' and code is "ULC12"; with no space, dash is -1, so letter is the first character and
        // code starts at index 2.
        int dash = name.indexOf(" ");
        this.code = ("ULC" + name.substring(dash + 3)).toUpperCase();
        this.model = "UL-15";
        this.letter = name.charAt(dash + 1);
        this.name = name;
        // The default node is created before probes exists; this works because
        // createSession(String) and createPipeline never read probes.
        ProbeNode default_pn = createSession(ProbeType.PROBE_WIFI.toString() + "." + getSuffix() + "." + ChainSlot.TRANS_DEFAULT.toString());
        this.probes = new ArrayList<>();
        this.probes.add(default_pn);
        // Must run after probes is assigned, since buildChain wraps probes and reads its first
        // element.
        this.pipeline = buildChain();

    }

    @Override
    public Channel createSession(MessageCodec codec) {
        UltrasoundDevice channel = new UltrasoundDevice(codec);
        // Each call builds a chain from new front-end, switch and channel-set nodes, though all
        // such chains share this device's probe list.
        channel.setSettingsManager(ItemRegistry.forPipeline(buildChain()));
        ConfigHolder configHolder = ProfileFactory.create();
        configHolder.gainFunction = new SteerDegreeLookup();
        channel.setDataPipe(configHolder);

        channel.device = this;
        return channel;
    }

    @Override
    protected MessageCodec createStatus() {
        return new CodecDefault();
    }

    public NodeGraph buildChain() {
        // The front end wraps the live probe list; the collector observes it and is attached to
        // the first probe's config graph under the default slot name, so probes must be non-empty.
        ScanItem link = new BeamformerFrontEnd(false, false, this.probes, 0);
        ChainCollector collector = new ChainCollector();
        link.addObserver(collector);
        collector.attach(this.probes.get(0).config, ChainSlot.TRANS_DEFAULT.toString());
        LiveSwitch overlay = new LiveSwitch(true, true, false);
        ChannelSet ultrax = new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(), extractId(this.name));
        return NodeGraph.fromNodes(ultrax, overlay, link);
    }

    ProbeNode createSession(String origname) {
        // The pipeline id is origname followed by a dot and the default scan-mode name.
        ProbeConfig2 pConfig = createPipeline(origname + "." + ProbeConfig2.ScanMode.DEFAULT.toString());
        NodeGraph tx = pConfig.config;
        List<ProbeConfig2> pConfigs = new ArrayList<>();
        pConfigs.add(pConfig);
        // The processor wraps a one-element config list; the linker ties the pipeline's node graph
        // to it under the default scan-mode name and observes it.
        ScanItem engine = new ChainProcessor(false, false, pConfigs, false);
        ChainLinker linker = new ChainLinker();
        linker.attach(tx, ProbeConfig2.ScanMode.DEFAULT.toString());
        engine.addObserver(linker);
        NodeGraph graph = NodeGraph.fromNodes(engine);
        return new ProbeNode(origname, graph, pConfig);
    }


    ProbeConfig2 createPipeline(String pipelineId) {
        BaseSettings.SignalConfig radio = new BaseSettings.SignalConfig();
        radio.startX = 100000.0f;
        radio.startY = GainUtil.convert(14.4f);
        radio.enabled = true;
        radio.clockMhz = 19.2f;
        radio.width = 192;
        radio.height = 512;
        // These four gains also set the band frequencies below, as 770000 divided by each gain.
        radio.gains[0] = 40000000.0f;
        radio.gains[1] = 20000000.0f;
        radio.gains[2] = 13333333.3f;
        radio.gains[3] = 10000000.0f;
        radio.levels[0] = 502;
        radio.levels[1] = 502;
        radio.levels[2] = 502;
        radio.levels[3] = 502;
        radio.scales[0] = 10.0f;
        radio.scales[1] = 20.0f;
        radio.scales[2] = 30.0f;
        radio.scales[3] = 40.0f;
        radio.rate = 80000000.0f;
        radio.delays[0] = 2;
        radio.delays[1] = 4;
        radio.delays[2] = 6;
        radio.delays[3] = 8;
        radio.values = new LookupTableBuilder(5).build();


        BaseSettings.ChannelConfig exposure = new BaseSettings.ChannelConfig();
        exposure.mode = 0;
        exposure.count = 1;
        exposure.harmonicOffCurves[0][0] = 3.0f;
        exposure.harmonicOffCurves[1][0] = 6.0f;
        exposure.harmonicOffCurves[2][0] = 12.0f;
        exposure.harmonicOffCurves[3][0] = 20.0f;
        exposure.secondaryCount = 1;
        exposure.harmonicOnCurves[0][0] = 3.0f;
        exposure.harmonicOnCurves[1][0] = 6.0f;
        exposure.harmonicOnCurves[2][0] = 12.0f;
        exposure.harmonicOnCurves[3][0] = 20.0f;
        exposure.threshold = 16.0f;
        exposure.ratio = 20.0f;
        exposure.selectMode = 3;
        exposure.selectList[0] = 0;
        exposure.selectList[1] = 7;
        exposure.selectList[2] = -7;


        BaseSettings.BandConfig colorRow = new BaseSettings.BandConfig();
        colorRow.focusStart = 0;
        colorRow.rows = 4;
        colorRow.points[0] = 3.0f;
        colorRow.points[1] = 6.0f;
        colorRow.points[2] = 12.0f;
        colorRow.points[3] = 20.0f;
        colorRow.offsetA = 10;
        colorRow.scaleA = 16;
        // Half the image height: 512 / 2 = 256.
        colorRow.scaleB = radio.height / 2;
        colorRow.scaleC = 16;
        colorRow.scaleD = 64;
        colorRow.binCount = 4;
        colorRow.binTable[0] = 1600;
        colorRow.binTable[1] = 3200;
        colorRow.binTable[2] = 4000;
        colorRow.binTable[3] = 6400;
        colorRow.speechLevel = 10.0f;
        colorRow.filterOrder = 4;
        colorRow.filterWeights[0] = 13.0f;
        colorRow.filterWeights[1] = 10.0f;
        colorRow.filterWeights[2] = 10.0f;
        colorRow.filterWeights[3] = 10.0f;
        colorRow.stageCount = 16;
        colorRow.valueCount = 5;
        colorRow.valueList[0] = 0;
        colorRow.valueList[1] = 7;
        colorRow.valueList[2] = 12;
        colorRow.valueList[3] = -7;
        colorRow.valueList[4] = -12;
        colorRow.rowCount = 4;
        colorRow.rowValues[0] = 3.0f;
        colorRow.rowValues[1] = 6.0f;
        colorRow.rowValues[2] = 12.0f;
        colorRow.rowValues[3] = 20.0f;
        colorRow.channelCount = 8;
        colorRow.channelRanges[0] = 1250;
        colorRow.channelRanges[1] = 2000;
        colorRow.channelRanges[2] = 3200;
        colorRow.channelRanges[3] = 4000;
        colorRow.channelRanges[4] = 2500;
        colorRow.channelRanges[5] = 4000;
        colorRow.channelRanges[6] = 6400;
        colorRow.channelRanges[7] = 8000;
        colorRow.channelScale = 8;
        colorRow.focusDepth = 10.0f;
        colorRow.sampleCount = 4;
        colorRow.samples[0] = 13.0f;
        colorRow.samples[1] = 10.0f;
        colorRow.samples[2] = 10.0f;
        colorRow.samples[3] = 10.0f;
        colorRow.pathCount = 5;
        colorRow.pathAngles[0] = 0;
        colorRow.pathAngles[1] = 7;
        colorRow.pathAngles[2] = 12;
        colorRow.pathAngles[3] = -7;
        colorRow.pathAngles[4] = -12;
        colorRow.depthCount = 3;
        colorRow.weights[0] = 255;
        colorRow.weights[1] = 128;
        colorRow.weights[2] = 64;
        colorRow.enabled = true;
        colorRow.compressEnabled = true;

        BaseSettings.HarmonicConfig colorBase = new BaseSettings.HarmonicConfig();
        colorBase.baseFreq = 192;
        colorBase.harmonicFreq = 192;
        colorBase.step = 32;
        colorBase.pulseFreq = 192;
        colorBase.powerStep = 32;

        BaseSettings imgConfig = new ProfileBuilder();
        imgConfig.signal = radio;
        imgConfig.signalEnabled = true;
        imgConfig.channel = exposure;
        imgConfig.extended = true;
        imgConfig.band = colorRow;
        imgConfig.main = true;
        imgConfig.harmonic = colorBase;
        imgConfig.noiseFlag = true;

        // The builder turns the four configs into the pipeline; its node map is then searched for
        // a compound item.
        ProbeConfig2 pipeline = imgConfig.build(pipelineId);
        ScanItem compound = (ScanItem) pipeline.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());
        // If a compound node exists and resolves to a visible item, that item is switched on; the
        // cast requires the visible item to be a CompoundScanItem.
        if (compound != null && compound.resolveVisible() != null) {
            ((CompoundScanItem) compound.resolveVisible()).setFlagAndNotify(true);
        }
        FrameProcessor profile = new FrameProcessor();
        ModeTable2 table = new ModeTable2();
        // Each mode gets the full height of 512; B and BM use baseFreq with 0 as the last
        // argument, BC and BP use harmonicFreq with 32, and BD uses pulseFreq with 32, all 192
        // here.
        table.addMode(Setting.ScanMode.MODE_B.toString(), radio.height, colorBase.baseFreq, 0);
        table.addMode(Setting.ScanMode.MODE_BM.toString(), radio.height, colorBase.baseFreq, 0);
        table.addMode(Setting.ScanMode.MODE_BC.toString(), radio.height, colorBase.harmonicFreq, 32);
        table.addMode(Setting.ScanMode.MODE_BP.toString(), radio.height, colorBase.harmonicFreq, 32);
        table.addMode(Setting.ScanMode.MODE_BD.toString(), radio.height, colorBase.pulseFreq, 32);
        profile.imageSource = table;
        LinkConfig link = new LinkConfig();
        link.lanes = 2;
        link.channels = 2;
        // enabled is assigned after configure(), so false is the value left on the link whatever
        // configure() set.
        link.configure(false, -1);
        link.enabled = false;
        // The spectrum and color sources are both built from this same link object.
        profile.spectrumSource = CompounderFactory.create(link);
        profile.colorSource = SignalTransformer.create(link);
        profile.pwSource = new BlockDataBuffer();
        profile.dopplerOverlay = new SettingsPacketBuilder();
        profile.scanConverter = new AveragingFilter(1);
        MasterCompounder compounder = new MasterCompounder();
        float[] bandFrequencies = new float[4];
        for (int i = 0; i < bandFrequencies.length; ++i) {
            // 770000 / gain: 770000 / 40000000 = 0.01925, then 0.0385, about 0.05775 and 0.077 for
            // the other three gains.
            bandFrequencies[i] = (float) (385000.0 * 2.0 / radio.gains[i]);
        }
        // Both processors share height, start point, the 7.0 argument and the band frequencies;
        // they differ only in the first width argument, radio.width versus baseFreq.
        MultiBandProcessor compound3M = new MultiBandProcessor(radio.width, radio.height, radio.startX, radio.startY, 7.0f, bandFrequencies, 1.0f);
        MultiBandProcessor compound2D = new MultiBandProcessor(colorBase.baseFreq, radio.height, radio.startX, radio.startY, 7.0f, bandFrequencies, 1.0f);
        // B and BM use the colorBase-width processor; the default uses radio.width. Here both
        // widths are 192.
        compounder.registerDefault(compound3M);
        compounder.register(compound2D, Setting.ScanMode.MODE_B.toString());
        compounder.register(compound2D, Setting.ScanMode.MODE_BM.toString());
        profile.processor = compounder;
        pipeline.profile = profile;
        return pipeline;
    }

    /**
     * Maps a steer byte to a steering angle in degrees for the channel's config holder.
     */
    static class SteerDegreeLookup implements GainFunction {
        @Override
        public float gainAt(int angle, int steer) {
            float degree = 0;
            // bit 7 enables steering, the low nibble selects the direction
            if ((steer & 128) > 0) {
                // With bit 7 set, low nibble 1 gives 7 and 3 gives -7: 0x81 maps to 7.0, 0x83 to
                // -7.0, and 0x82 or any value without bit 7 to 0.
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
