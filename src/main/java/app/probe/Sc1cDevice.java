package app.probe;

import java.util.ArrayList;
import java.util.List;

/**
 * Single-probe device. The constructor builds one ProbeNode from buildLink, then wraps it in a
 * ChannelSet, LiveSwitch and BeamformerFrontEnd graph.
 */
public class Sc1cDevice extends BaseDevice {

    public Sc1cDevice(String deviceName) {
        // The name is split at its first space. The variant is the character right after the
        // space, and the display suffix starts two characters later. For "AB C1234", num is 2, the
        // variant is 'C' and displayName is "WCP234". With no space, num is -1, so charAt(0) and
        // substring(2) are used. Fewer than two characters after the space throws
        // StringIndexOutOfBoundsException.
        int num = deviceName.indexOf(" ");
        this.displayName = "WCP" + deviceName.substring(num + 3);
        this.model = "SC-1C";
        this.variant = deviceName.charAt(num + 1);
        this.fullName = deviceName;
        // createProbe appends the DEFAULT scan-mode name to this tag, and buildChain attaches its
        // collector under the same TRANS_A kind.
        String channelTag = BaseDevice.ProbeType.PROBE_WIFI.toString() + "." + channelTag()
                            + "." + ChainSlot.TRANS_A.toString();
        ProbeNode sc1cProbeNode = createProbe(channelTag);
        // nodes has to be filled before buildChain runs, because buildChain reads nodes.get(0).
        this.nodes = new ArrayList<>();
        this.nodes.add(sc1cProbeNode);
        this.pipeline = buildChain();
    }

    @Override
    public ListController createListController(MessageCodec codec) {
        UltrasoundDevice controller = new UltrasoundDevice(codec);
        // Each call builds a new graph for the registry instead of reusing pipeline. Only the
        // ProbeNode list is shared.
        ItemRegistry registry = ItemRegistry.forPipeline(buildChain());
        controller.setSettingsManager(registry);
        ConfigHolder dataPipe = ProfileFactory.create();
        dataPipe.gainFunction = new PowerCurveWcp();
        controller.setDataPipe(dataPipe);
        controller.setDevice(this);
        return controller;
    }

    @Override
    protected MessageCodec createCodec() {
        return new CodecDefault();
    }

    protected NodeGraph buildChain() {
        // Needs at least one node; nodes.get(0) throws IndexOutOfBoundsException on an empty list.
        ScanItem customWireless = new BeamformerFrontEnd(false, true, this.nodes, 0);
        ChainCollector collector = new ChainCollector();
        customWireless.addObserver(collector);
        collector.attach(this.nodes.get(0).config, ChainSlot.TRANS_A.toString());
        LiveSwitch liveSwitch = new LiveSwitch(true, true, false);
        ChannelSet channelSet = new ChannelSet(true, false,
                Setting.WifiModule.WIFI_MODUAL_BM23.toString(),
                BaseDevice.resolveAddress(this.fullName));
        return NodeGraph.fromNodes(channelSet, liveSwitch, customWireless);
    }

    private ProbeConfig2 buildLink(String name) {
        // ---- Build params via ImageConfig ----

        // Radio params
        ImageConfig.RadioParams radio = new ImageConfig.RadioParams();
        radio.gainDb = 10.0f;
        radio.phaseScale = 2.1293015f;
        radio.enabled = false;
        radio.sampleCount = 160;
        radio.lineCount = 512;
        // Each frequency is maxFrequency divided by the decimation at the same index: 4.0E7 / 2,
        // 4, 6, 10 gives 2.0E7, 1.0E7, 6.6666665E6 and 4.0E6. Change the two sets together.
        radio.frequencies[0] = 2.0E7f; radio.frequencies[1] = 1.0E7f;
        radio.frequencies[2] = 6.6666665E6f; radio.frequencies[3] = 4.0E6f;
        radio.apertures[0] = 512; radio.apertures[1] = 512;
        radio.apertures[2] = 512; radio.apertures[3] = 512;
        radio.depths[0] = 20.0f; radio.depths[1] = 40.0f;
        radio.depths[2] = 60.0f; radio.depths[3] = 100.0f;
        radio.maxFrequency = 4.0E7f;
        radio.decimations[0] = 2; radio.decimations[1] = 4;
        radio.decimations[2] = 6; radio.decimations[3] = 10;
        // Copies into the existing lookupTable, so both it and the built table need at least 256
        // entries or arraycopy throws.
        System.arraycopy(new LookupTableBuilder(5).build(), 0, radio.lookupTable, 0, 256);

        // Exposure settings
        ImageConfig.ExposureSettings exposure = new ImageConfig.ExposureSettings();
        exposure.count = 2;
        exposure.curveA[0][0] = 12.0f; exposure.curveA[0][1] = 25.0f;
        exposure.curveA[1][0] = 15.0f; exposure.curveA[1][1] = 30.0f;
        exposure.curveA[2][0] = 20.0f; exposure.curveA[2][1] = 40.0f;
        exposure.curveA[3][0] = 25.0f; exposure.curveA[3][1] = 15.0f;
        exposure.count2 = 2;
        exposure.curveB[0][0] = 6.0f; exposure.curveB[0][1] = 15.0f;
        exposure.curveB[1][0] = 12.0f; exposure.curveB[1][1] = 25.0f;
        exposure.curveB[2][0] = 15.0f; exposure.curveB[2][1] = 30.0f;
        exposure.curveB[3][0] = 20.0f; exposure.curveB[3][1] = 40.0f;
        exposure.stepCount = 3;
        exposure.stepOffsets[0] = 0; exposure.stepOffsets[1] = 7; exposure.stepOffsets[2] = -7;
        exposure.minGain = 6.6f;
        exposure.maxGain = 8.0f;

        // Buffer params
        ImageConfig.BufferParams buffers = new ImageConfig.BufferParams();
        buffers.mode = 1;
        buffers.channels = 4;
        buffers.thresholds[0] = 12.0f; buffers.thresholds[1] = 20.0f;
        buffers.thresholds[2] = 30.0f; buffers.thresholds[3] = 40.0f;
        buffers.lines = 10;
        buffers.groupSize = 16;
        // Integer division: 512 / 3 gives 170.
        buffers.lineSpan = radio.lineCount / 3;
        buffers.blockSize = 16;
        buffers.blockCount = 64;
        buffers.passes = 8;
        buffers.frequencies[0] = 1250; buffers.frequencies[1] = 2000;
        buffers.frequencies[2] = 3200; buffers.frequencies[3] = 4000;
        buffers.frequencies[4] = 2500; buffers.frequencies[5] = 4000;
        buffers.frequencies[6] = 6400; buffers.frequencies[7] = 8000;
        buffers.ratio = 5.0f;
        buffers.tapCount = 4;
        buffers.weights[0] = 5.0f; buffers.weights[1] = 5.0f;
        buffers.weights[2] = 5.0f; buffers.weights[3] = 4.4f;
        buffers.bufferSize = 16;
        buffers.depth = 5;
        buffers.offsets[0] = 0; buffers.offsets[1] = 7; buffers.offsets[2] = 12;
        buffers.offsets[3] = -7; buffers.offsets[4] = -12;
        buffers.stages = 4;
        buffers.levels[0] = 12.0f; buffers.levels[1] = 20.0f;
        buffers.levels[2] = 30.0f; buffers.levels[3] = 40.0f;
        buffers.channelCount = 8;
        buffers.bands[0] = 1250; buffers.bands[1] = 2000;
        buffers.bands[2] = 3200; buffers.bands[3] = 4000;
        buffers.bands[4] = 2500; buffers.bands[5] = 4000;
        buffers.bands[6] = 6400; buffers.bands[7] = 8000;
        buffers.bandCount = 8;
        buffers.scale = 5.0f;
        buffers.gainSteps = 4;
        buffers.filterWeights[0] = 5.0f; buffers.filterWeights[1] = 5.0f;
        buffers.filterWeights[2] = 5.0f; buffers.filterWeights[3] = 4.4f;
        buffers.pathCount = 5;
        buffers.pathOffsets[0] = 0; buffers.pathOffsets[1] = 7; buffers.pathOffsets[2] = 12;
        buffers.pathOffsets[3] = -7; buffers.pathOffsets[4] = -12;
        buffers.windowCount = 3;
        buffers.windowSizes[0] = 255; buffers.windowSizes[1] = 128; buffers.windowSizes[2] = 64;
        buffers.smooth = true;
        buffers.enabled = true;

        // Build ImageConfig
        ImageConfig cfg2 = new ImageConfig();
        cfg2.radio = radio;
        cfg2.hasRadio = true;
        cfg2.exposure = exposure;
        cfg2.hasExposure = true;
        cfg2.buffers = buffers;
        cfg2.hasBuffers = true;

        // Build ProbeConfig2
        ProbeConfig2 cfg = cfg2.build(name);

        // The compound node is optional. It is flagged only when it exists and resolves to a
        // visible item, and that item must be a CompoundScanItem or the cast throws.
        ScanItem compoundNode = (ScanItem) cfg.config.nodesByKey.get(
                Setting.ImageFeature.COMPOUND.toString());
        if (compoundNode != null && compoundNode.resolveVisible() != null) {
            ((CompoundScanItem) compoundNode.resolveVisible()).setFlagAndNotify(true);
        }

        int numBands = 4;
        FrameProcessor widgetRadio = new FrameProcessor();
        widgetRadio.imageSource = ModeTable2.create(
                radio.lineCount, radio.sampleCount, 32);
        LinkConfig linkConfig = new LinkConfig();
        linkConfig.setPulseCount(2);
        linkConfig.setFocusCount(2);
        linkConfig.configureSampling(false, -1);
        linkConfig.setDualMode(false);
        widgetRadio.spectrumSource = CompounderFactory.create(linkConfig);
        widgetRadio.colorSource = SignalTransformer.create(linkConfig);
        widgetRadio.pwSource = new BlockDataBuffer();
        widgetRadio.dopplerOverlay = new SettingsPacketBuilder();
        widgetRadio.scanConverter = new Buffers.AveragingFilter(0);
        float[] multipliers = new float[numBands];
        for (int i = 0; i < numBands; i++) {
            // Each band scale is 7.7E5 divided by the band frequency, computed in double and
            // narrowed to float. This gives 0.0385, 0.077, 0.1155 and 0.1925. numBands must not
            // exceed the four frequencies set above.
            multipliers[i] = (float)(7.7E5 / (double) radio.frequencies[i]);
        }
        widgetRadio.processor = new MultiBandProcessor(
                radio.sampleCount, radio.lineCount,
                radio.gainDb, radio.phaseScale,
                7.0f, multipliers, 1.0f);
        cfg.profile = widgetRadio;


        return cfg;
    }
    
    public static class PowerCurveWcp implements GainFunction {
        @Override
        public float gainAt(int mode, int sample) {
            // Only these two sample codes shift the gain, by +7 and -7. mode is ignored, and every
            // other sample gives 0.
            if (sample == 0x81) return 7.0f;
            if (sample == 0x83) return -7.0f;
            return 0.0f;
        }
    }

    /**
     * The returned node keeps the ProbeConfig2 that buildLink produced, which buildChain later
     * reads through nodes.get(0).config.
     */
    private ProbeNode createProbe(String name) {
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

}
