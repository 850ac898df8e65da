/*
 * Describes one wireless ultrasound probe: the constructor parses the display name into a code and
 * a letter, builds a default probe node holding a full imaging pipeline, then builds the device
 * chain around that node. createPipeline fills signal, channel, band and harmonic settings with
 * fixed values, hands them to a profile builder, and adds a frame processor with a per-mode table
 * and two band compounders. Each channel made by createSession(MessageCodec) gets its own freshly
 * built chain, a table-based steering gain function and a map source that decodes compound enable
 * and steering angle. buildChain reads the first probe node, so the list must be filled first.
 */
package app.probe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class WlpProbe extends BaseDevice {
    WlpProbe(String name) {
        // Name parsing with a "WLP" prefix: for "X Ab12", letter is 'A' and code is "WLP12", since
        // code skips the space, the letter and one more character.
        int dash = name.indexOf(" ");
        this.code = ("WLP" + name.substring(dash + 3)).toUpperCase();
        this.model = "SL-3H";
        this.letter = name.charAt(dash + 1);
        this.name = name;
        // createSession(String) does not read probes, so the default node can be made before the
        // list exists; buildChain does read it and must come last.
        ProbeNode default_pn = createSession(ProbeType.PROBE_WIFI.toString() + "." + getSuffix() + "." + ChainSlot.TRANS_DEFAULT.toString());
        this.probes = new ArrayList<>();
        this.probes.add(default_pn);
        this.pipeline = buildChain();
    }

    @Override
    public Channel createSession(MessageCodec codec) {
        UltrasoundDevice channel = new UltrasoundDevice(codec);
        // Each channel's settings manager gets a freshly built chain; all such chains share this
        // device's probe list.
        channel.setSettingsManager(ItemRegistry.forPipeline(buildChain()));
        ConfigHolder configHolder = ProfileFactory.create();
        configHolder.gainFunction = new TableSteerLookup();
        // Besides the gain function, this holder gets a map source that decodes compound enable
        // and steering angle from a status value.
        configHolder.tableSource = new CompoundParamsProvider();
        channel.setDataPipe(configHolder);
        channel.device = this;
        return channel;
    }

    @Override
    protected MessageCodec createStatus() {
        return new CodecDefault();
    }

    public NodeGraph buildChain() {
        ScanItem collector = new BeamformerFrontEnd(false, false, this.probes, 0);
        ChainCollector compoundProj = new ChainCollector();
        collector.addObserver(compoundProj);
        // Attaches the first probe's config graph under the default slot name, so probes must hold
        // at least one node.
        compoundProj.attach(this.probes.get(0).config, ChainSlot.TRANS_DEFAULT.toString());
        LiveSwitch capScene = new LiveSwitch(true, true, false);
        ChannelSet wlpFive = new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(), extractId(this.name));
        return NodeGraph.fromNodes(wlpFive, capScene, collector);
    }

    ProbeNode createSession(String origname) {
        // Pipeline id is origname, a dot, and the default scan-mode name.
        ProbeConfig2 pConfig = createPipeline(origname + "." + ProbeConfig2.ScanMode.DEFAULT.toString());
        NodeGraph tx = pConfig.config;
        List<ProbeConfig2> pConfigs = new ArrayList<>();
        pConfigs.add(pConfig);
        // The linker joins the pipeline's graph under the default scan-mode name and observes this
        // single-element processor.
        ScanItem unit = new ChainProcessor(false, false, pConfigs, false);
        ChainLinker pcb = new ChainLinker();
        pcb.attach(tx, ProbeConfig2.ScanMode.DEFAULT.toString());
        unit.addObserver(pcb);
        NodeGraph graph = NodeGraph.fromNodes(unit);
        return new ProbeNode(origname, graph, pConfig);
    }

    ProbeConfig2 createPipeline(String pipelineId) {
        BaseSettings.SignalConfig radio = new BaseSettings.SignalConfig();
        radio.startX = 100000.0f;
        // startY is converted from the same 25.6 used as clockMhz.
        radio.startY = GainUtil.convert(25.6f);
        radio.enabled = true;
        radio.clockMhz = 25.6f;
        radio.width = 128;
        radio.height = 512;
        // These gains feed the band frequencies below as 770000 / gain.
        radio.gains[0] = 20000000.0f;
        radio.gains[1] = 13333333.3f;
        radio.gains[2] = 10000000.0f;
        radio.gains[3] = 6666666.7f;
        radio.levels[0] = 502;
        radio.levels[1] = 502;
        radio.levels[2] = 502;
        radio.levels[3] = 502;
        radio.scales[0] = 20.0f;
        radio.scales[1] = 30.0f;
        radio.scales[2] = 40.0f;
        radio.scales[3] = 60.0f;
        radio.rate = 40000000.0f;
        radio.delays[0] = 2;
        radio.delays[1] = 3;
        radio.delays[2] = 4;
        radio.delays[3] = 6;
        radio.values = new LookupTableBuilder(5).build();

        BaseSettings.ChannelConfig exposure = new BaseSettings.ChannelConfig();
        exposure.mode = 0;
        exposure.count = 1;
        exposure.harmonicOffCurves[0][0] = 6.0f;
        exposure.harmonicOffCurves[1][0] = 12.0f;
        exposure.harmonicOffCurves[2][0] = 20.0f;
        exposure.harmonicOffCurves[3][0] = 30.0f;
        exposure.secondaryCount = 1;
        exposure.harmonicOnCurves[0][0] = 4.0f;
        exposure.harmonicOnCurves[1][0] = 9.0f;
        exposure.harmonicOnCurves[2][0] = 15.0f;
        exposure.harmonicOnCurves[3][0] = 25.0f;
        exposure.threshold = 10.0f;
        exposure.ratio = 13.2f;
        exposure.selectMode = 3;
        exposure.selectList[0] = 0;
        exposure.selectList[1] = 7;
        exposure.selectList[2] = -7;


        BaseSettings.BandConfig colorRow = new BaseSettings.BandConfig();
        colorRow.focusStart = 0;
        colorRow.rows = 4;
        colorRow.points[0] = 6.0f;
        colorRow.points[1] = 12.0f;
        colorRow.points[2] = 20.0f;
        colorRow.points[3] = 30.0f;
        colorRow.offsetA = 10;
        colorRow.scaleA = 16;
        // Half of the 512-row height, so 256.
        colorRow.scaleB = radio.height / 2;
        colorRow.scaleC = 16;
        colorRow.scaleD = 64;
        // Eight bins, filling binTable[0..7].
        colorRow.binCount = 8;
        colorRow.binTable[0] = 1250;
        colorRow.binTable[1] = 1600;
        colorRow.binTable[2] = 3200;
        colorRow.binTable[3] = 4000;
        colorRow.binTable[4] = 2500;
        colorRow.binTable[5] = 3200;
        colorRow.binTable[6] = 4000;
        colorRow.binTable[7] = 6400;
        colorRow.speechLevel = 6.6666665f;
        colorRow.filterOrder = 4;
        colorRow.filterWeights[0] = 8.0f;
        colorRow.filterWeights[1] = 8.0f;
        colorRow.filterWeights[2] = 8.0f;
        colorRow.filterWeights[3] = 6.6666665f;
        colorRow.stageCount = 16;
        colorRow.valueCount = 5;
        colorRow.valueList[0] = 0;
        colorRow.valueList[1] = 7;
        colorRow.valueList[2] = 12;
        colorRow.valueList[3] = -7;
        colorRow.valueList[4] = -12;
        colorRow.rowCount = 4;
        colorRow.rowValues[0] = 6.0f;
        colorRow.rowValues[1] = 12.0f;
        colorRow.rowValues[2] = 20.0f;
        colorRow.rowValues[3] = 30.0f;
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
        colorRow.focusDepth = 6.6666665f;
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
        colorBase.baseFreq = 256;
        colorBase.harmonicFreq = 128;
        colorBase.step = 32;
        colorBase.pulseFreq = 128;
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

        // The builder assembles the pipeline from the four configs; its node map is then checked
        // for a compound item.
        ProbeConfig2 pipeline = imgConfig.build(pipelineId);
        ScanItem compound = (ScanItem) pipeline.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());
        // A present, visible compound item is switched on; the cast requires that visible item to
        // be a CompoundScanItem.
        if (compound != null && compound.resolveVisible() != null) {
            ((CompoundScanItem) compound.resolveVisible()).setFlagAndNotify(true);
        }
        FrameProcessor profile = new FrameProcessor();
        ModeTable2 table = new ModeTable2();
        // B and BM use a fixed width of 256 with 0 as the last argument. BC, BP and BD use
        // radio.width (128) with 32.
        table.addMode(Setting.ScanMode.MODE_B.toString(), radio.height, 256, 0);
        table.addMode(Setting.ScanMode.MODE_BM.toString(), radio.height, 256, 0);
        table.addMode(Setting.ScanMode.MODE_BC.toString(), radio.height, radio.width, 32);
        table.addMode(Setting.ScanMode.MODE_BP.toString(), radio.height, radio.width, 32);
        table.addMode(Setting.ScanMode.MODE_BD.toString(), radio.height, radio.width, 32);
        profile.imageSource = table;
        LinkConfig link = new LinkConfig();
        link.lanes = 2;
        link.channels = 2;
        // enabled is set after configure(), so false is what the link keeps; both sources below
        // share this link.
        link.configure(false, -1);
        link.enabled = false;
        profile.spectrumSource = CompounderFactory.create(link);
        profile.colorSource = SignalTransformer.create(link);
        profile.pwSource = new BlockDataBuffer();
        profile.dopplerOverlay = new SettingsPacketBuilder();
        profile.scanConverter = new AveragingFilter(1);
        MasterCompounder compounder = new MasterCompounder();
        float[] bandFrequencies = new float[4];
        for (int i = 0; i < bandFrequencies.length; ++i) {
            // 770000 / gain gives 0.0385, about 0.05775, 0.077 and 0.1155 for the four gains.
            bandFrequencies[i] = (float) (385000.0 * 2.0 / radio.gains[i]);
        }
        MultiBandProcessor compound3M = new MultiBandProcessor(radio.width, radio.height, radio.startX, radio.startY, 7.0f, bandFrequencies, 1.0f);
        // The mode-specific processor takes baseFreq (256) as its width, twice the default's 128,
        // and two extra arguments, 0.15 and false.
        MultiBandProcessor compound2D = new MultiBandProcessor(colorBase.baseFreq, radio.height, radio.startX, radio.startY, 7.0f, bandFrequencies, 1.0f, 0.15f, false);
        // The 128-width processor is the default; only B and BM use the 256-width one, matching
        // the widths in the mode table.
        compounder.registerDefault(compound3M);
        compounder.register(compound2D, Setting.ScanMode.MODE_B.toString());
        compounder.register(compound2D, Setting.ScanMode.MODE_BM.toString());
        profile.processor = compounder;
        pipeline.profile = profile;
        return pipeline;
    }


    /**
     * Decodes a status value into a map with the keys "compound_enabled" and
     * "compound_steer_degree" for the channel's config holder.
     */
    static class CompoundParamsProvider implements MapSource {
        @Override
        public Map lookup(int value, int flags) {
            Map map = new HashMap<>();
            // compound_enabled is added only when bit 7 is set, so it is absent rather than false
            // otherwise; compound_steer_degree is always present as a Float.
            boolean enabled = false;
            // bit 7 enables compounding, bits 2..5 select the steering angle
            if (((value & 128) > 0)) {
                map.put("compound_enabled", true);
                enabled = true;
            }
            float degree = 0;
            if (enabled) {
                // value & 60 keeps bits 2..5 and the shift makes a level from 0 to 15; levels 1
                // through 8 give 7, 12, -7, -12, 18, -18, 24 and -24, while 0 and 9..15 stay at 0.
                // For 0x88 the level is 2, giving 12.0; for 0x94 it is 5, giving 18.0.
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
     * Maps a whole output byte to a steering angle in degrees, with no masking.
     */
    static class TableSteerLookup implements GainFunction {
        @Override
        public float gainAt(int steerAngle, int output) {
            float degree = 0;
            // Effective mapping, first match wins: 128 gives 0, 136 gives -7, 144 gives -12, 152
            // gives -18, 160 gives 18, 168 gives -24, 176 gives 24, and any other value gives 0.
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
