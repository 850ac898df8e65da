package app.probe;

import java.util.ArrayList;
import java.util.List;

/**
 * Single-probe device like the SC-1C one, but its link config also carries color settings and
 * chooses a processor per scan mode.
 */
class Sl7hDevice extends BaseDevice {

    Sl7hDevice(String deviceName) {
        int num = deviceName.indexOf(" ");
        // Same name split as the SC-1C device: the variant is right after the first space and the
        // display suffix starts two characters later. The whole result is then upper-cased. Fewer
        // than two characters after the space throws StringIndexOutOfBoundsException.
        this.displayName = ("WHP" + deviceName.substring(num + 3)).toUpperCase();
        this.model = "SL-7H";
        this.variant = deviceName.charAt(num + 1);
        this.fullName = deviceName;
        String channelTag = BaseDevice.ProbeType.PROBE_WIFI.toString() + "." + channelTag()
                + "." + ChainSlot.TRANS_DEFAULT.toString();
        ProbeNode probeNode = createProbe(channelTag);
        // nodes has to be filled before buildChain, which reads nodes.get(0).
        this.nodes = new ArrayList<>();
        this.nodes.add(probeNode);
        this.pipeline = buildChain();
    }

    @Override
    public ListController createListController(MessageCodec codec) {
        UltrasoundDevice controller = new UltrasoundDevice(codec);
        // A new graph is built for the registry on each call. Only the node list is shared with
        // pipeline.
        ItemRegistry registry = ItemRegistry.forPipeline(buildChain());
        controller.setSettingsManager(registry);
        ConfigHolder dataPipe = ProfileFactory.create();
        dataPipe.gainFunction = new PowerCurveWhp();
        controller.setDataPipe(dataPipe);
        controller.device = this;
        return controller;
    }

    @Override
    protected MessageCodec createCodec() {
        return new CodecDefault();
    }

    public NodeGraph buildChain() {
        BeamformerFrontEnd customWireless = new BeamformerFrontEnd(false, false, this.nodes, 0);
        ChainCollector collector = new ChainCollector();
        customWireless.addObserver(collector);
        // Uses the same TRANS_DEFAULT kind as the constructor's channel tag.
        collector.attach(this.nodes.get(0).config, ChainSlot.TRANS_DEFAULT.toString());
        LiveSwitch liveSwitch = new LiveSwitch(true, true, false);
        ChannelSet channelSet = new ChannelSet(true, false,
                Setting.WifiModule.WIFI_MODUAL_BM23.toString(), BaseDevice.resolveAddress(this.fullName));
        return NodeGraph.fromNodes(channelSet, liveSwitch, customWireless);
    }

    static class PowerCurveWhp implements GainFunction {
        @Override
        public float gainAt(int mode, int sample) {
            // Only 0x90 and 0xA0 shift the gain, by +7 and -7. mode is ignored, and all other
            // samples give 0.
            if (sample == 0x90) {
                return 7.0f;
            } else if (sample == 0xA0) {
                return -7.0f;
            }
            return 0.0f;
        }
    }

    /**
     * The ProbeNode holds the ProbeConfig2 from buildLink, which buildChain later reads through
     * nodes.get(0).config.
     */
    ProbeNode createProbe(String name) {
        // Build the link config for the default scan mode.
        String linkName = name + "." + ProbeConfig2.ScanMode.DEFAULT.toString();
        ProbeConfig2 config = buildLink(linkName);

        NodeGraph linkChain = config.config;

        List<ProbeConfig2> configs = new ArrayList<>();
        configs.add(config);

        ScanItem chainProcessorNode = new ChainProcessor(false, false, configs, false);

        // Link the config's graph to the chain processor.
        ChainLinker chainLinker = new ChainLinker();
        chainLinker.attachTo(linkChain, ProbeConfig2.ScanMode.DEFAULT.toString());
        chainProcessorNode.addObserver(chainLinker);
        NodeGraph chain = NodeGraph.fromNodes(chainProcessorNode);

        return new ProbeNode(name, chain, config);
    }

    ProbeConfig2 buildLink(String name) {
        // ---- Build params via ImageConfig ----

        // Radio params
        ImageConfig.RadioParams radio = new ImageConfig.RadioParams();
        radio.gainDb = 100000.0f;
        // Derived from the same 25.6 that is used as depthLimit below.
        radio.phaseScale = ToneGainUtil.toFactor(25.6f);
        radio.enabled = true;
        radio.depthLimit = 25.6f;
        radio.sampleCount = 128;
        radio.lineCount = 512;
        // Each frequency is maxFrequency divided by the matching decimation: 4.0E7 / 2, 3, 4, 6
        // gives 2.0E7, 1.3333333E7, 1.0E7 and 6.6666665E6. Change the two sets together.
        radio.frequencies[0] = 2.0E7f; radio.frequencies[1] = 1.3333333E7f;
        radio.frequencies[2] = 1.0E7f; radio.frequencies[3] = 6.6666665E6f;
        radio.apertures[0] = 502; radio.apertures[1] = 502;
        radio.apertures[2] = 502; radio.apertures[3] = 502;
        radio.depths[0] = 20.0f; radio.depths[1] = 30.0f;
        radio.depths[2] = 40.0f; radio.depths[3] = 60.0f;
        radio.maxFrequency = 4.0E7f;
        radio.decimations[0] = 2; radio.decimations[1] = 3;
        radio.decimations[2] = 4; radio.decimations[3] = 6;
        // Keeps the built array itself rather than copying into an existing table.
        radio.lookupTable = new LookupTableBuilder(5).build();

        // Exposure settings
        ImageConfig.ExposureSettings exposure = new ImageConfig.ExposureSettings();
        exposure.mode = 0;
        exposure.count = 2;
        exposure.curveA[0][0] = 6.0f; exposure.curveA[0][1] = 12.0f;
        exposure.curveA[1][0] = 9.0f; exposure.curveA[1][1] = 15.0f;
        exposure.curveA[2][0] = 12.0f; exposure.curveA[2][1] = 20.0f;
        exposure.curveA[3][0] = 15.0f; exposure.curveA[3][1] = 30.0f;
        exposure.count2 = 2;
        exposure.curveB[0][0] = 6.0f; exposure.curveB[0][1] = 12.0f;
        exposure.curveB[1][0] = 9.0f; exposure.curveB[1][1] = 15.0f;
        exposure.curveB[2][0] = 12.0f; exposure.curveB[2][1] = 20.0f;
        exposure.curveB[3][0] = 15.0f; exposure.curveB[3][1] = 25.0f;
        exposure.minGain = 10.0f;
        exposure.maxGain = 13.2f;
        exposure.stepCount = 3;
        exposure.stepOffsets[0] = 0; exposure.stepOffsets[1] = 7; exposure.stepOffsets[2] = -7;

        // Buffer params
        ImageConfig.BufferParams buffers = new ImageConfig.BufferParams();
        buffers.mode = 0;
        buffers.channels = 4;
        buffers.thresholds[0] = 6.0f; buffers.thresholds[1] = 12.0f;
        buffers.thresholds[2] = 20.0f; buffers.thresholds[3] = 30.0f;
        buffers.lines = 10;
        buffers.groupSize = 16;
        // Integer division: 512 / 2 gives 256.
        buffers.lineSpan = radio.lineCount / 2;
        buffers.blockSize = 16;
        buffers.blockCount = 64;
        buffers.passes = 8;
        buffers.frequencies[0] = 1250; buffers.frequencies[1] = 1600;
        buffers.frequencies[2] = 3200; buffers.frequencies[3] = 4000;
        buffers.frequencies[4] = 2500; buffers.frequencies[5] = 3200;
        buffers.frequencies[6] = 4000; buffers.frequencies[7] = 6400;
        buffers.ratio = 6.6666665f;
        buffers.bufferSize = 16;
        buffers.depth = 5;
        buffers.offsets[0] = 0; buffers.offsets[1] = 7; buffers.offsets[2] = 12;
        buffers.offsets[3] = -7; buffers.offsets[4] = -12;
        buffers.stages = 4;
        buffers.levels[0] = 6.0f; buffers.levels[1] = 12.0f;
        buffers.levels[2] = 20.0f; buffers.levels[3] = 30.0f;
        buffers.channelCount = 8;
        buffers.bands[0] = 1250; buffers.bands[1] = 2000;
        buffers.bands[2] = 3200; buffers.bands[3] = 4000;
        buffers.bands[4] = 2500; buffers.bands[5] = 4000;
        buffers.bands[6] = 6400; buffers.bands[7] = 8000;
        buffers.bandCount = 8;
        buffers.scale = 6.6666665f;
        buffers.gainSteps = 4;
        buffers.filterWeights[0] = 8.0f; buffers.filterWeights[1] = 8.0f;
        buffers.filterWeights[2] = 8.0f; buffers.filterWeights[3] = 6.6666665f;
        buffers.pathCount = 5;
        buffers.pathOffsets[0] = 0; buffers.pathOffsets[1] = 7; buffers.pathOffsets[2] = 12;
        buffers.pathOffsets[3] = -7; buffers.pathOffsets[4] = -12;
        buffers.windowCount = 3;
        buffers.windowSizes[0] = 255; buffers.windowSizes[1] = 128; buffers.windowSizes[2] = 64;
        buffers.smooth = true;
        buffers.enabled = true;

        // Color settings (SL7H)
        ImageConfig.ColorSettings colorSettings = new ImageConfig.ColorSettings();
        // width also sets the sample count of the B and BM processor further down.
        colorSettings.width = 256;
        colorSettings.height = 128;
        colorSettings.stride = 32;
        colorSettings.bins = 128;
        colorSettings.step = 32;

        // Build ImageConfig
        ImageConfig cfg2 = new ImageConfig();
        cfg2.radio = radio;
        cfg2.hasRadio = true;
        cfg2.exposure = exposure;
        cfg2.hasExposure = true;
        cfg2.buffers = buffers;
        cfg2.hasBuffers = true;
        cfg2.color = colorSettings;
        cfg2.hasColor = true;

        // Build ProbeConfig2
        ProbeConfig2 cfg = cfg2.build(name);

        // The compound node is optional. It is flagged only when it exists and resolves to a
        // visible item, and that item must be a CompoundScanItem or the cast throws.
        ScanItem compoundNode = (ScanItem) cfg.config.nodesByKey.get(
                Setting.ImageFeature.COMPOUND.toString());
        if (compoundNode != null && compoundNode.resolveVisible() != null) {
            ((CompoundScanItem) compoundNode.resolveVisible()).setFlagAndNotify(true);
        }

        // B and BM are registered as 512 by 256 with 0. The other modes use radio.sampleCount
        // (128) and 32.
        int main = radio.lineCount;
        int dualMode = 256;
        FrameProcessor widget = new FrameProcessor();
        ModeTable2 elem = new ModeTable2();
        elem.addMode(Setting.ScanMode.MODE_B.toString(), main, dualMode, 0);
        elem.addMode(Setting.ScanMode.MODE_BM.toString(), main, dualMode, 0);
        elem.addMode(Setting.ScanMode.MODE_BC.toString(), main, radio.sampleCount, 32);
        elem.addMode(Setting.ScanMode.MODE_BP.toString(), main, radio.sampleCount, 32);
        elem.addMode(Setting.ScanMode.MODE_BD.toString(), main, radio.sampleCount, 32);
        widget.imageSource = elem;

        LinkConfig whpLinkConfig = new LinkConfig();
        whpLinkConfig.rxCount = 2;
        whpLinkConfig.txCount = 2;
        whpLinkConfig.configureSampling(false, -1);
        whpLinkConfig.dualMode = false;
        widget.spectrumSource = CompounderFactory.create(whpLinkConfig);
        widget.colorSource = SignalTransformer.create(whpLinkConfig);
        widget.pwSource = new BlockDataBuffer();
        widget.dopplerOverlay = new SettingsPacketBuilder();
        widget.scanConverter = new Buffers.AveragingFilter(1);

        // Compound per-mode processors
        MasterCompounder compound = new MasterCompounder();

        int numBands = 4;
        float[] multipliers = new float[numBands];
        // 7.7E5 divided by each frequency, computed in double: 0.0385, 0.05775, 0.077 and 0.1155.
        // numBands must not exceed the four frequencies set above.
        for (int i = 0; i < numBands; i++) {
            multipliers[i] = (float)(7.7E5 / (double) radio.frequencies[i]);
        }

        // Default processor — full sample count
        MultiBandProcessor generalDsp = new MultiBandProcessor(
                radio.sampleCount, radio.lineCount,
                radio.gainDb, radio.phaseScale,
                7.0f, multipliers, 1.0f);

        // B and BM processor — colorSettings.width samples
        MultiBandProcessor colorDsp = new MultiBandProcessor(
                colorSettings.width, radio.lineCount,
                radio.gainDb, radio.phaseScale,
                7.0f, multipliers, 1.0f);

        // generalDsp (128 samples) is registered as the default. B and BM share one colorDsp
        // instance (256 samples), so both modes use the same object.
        compound.registerDefault(generalDsp);
        compound.register(colorDsp, Setting.ScanMode.MODE_B.toString());
        compound.register(colorDsp, Setting.ScanMode.MODE_BM.toString());

        widget.processor = compound;
        cfg.profile = widget;

        return cfg;
    }

}
