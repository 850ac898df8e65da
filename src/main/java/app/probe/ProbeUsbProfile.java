package app.probe;

import java.util.ArrayList;
import java.util.List;

/**
 * Probe profile with two transport nodes: index 0 is the dual-preset transport (TRANS_A) and index
 * 1 the single compound transport (TRANS_B). createPipeline reads them by these indices.
 */
class ProbeUsbProfile extends BaseDevice {

    ProbeUsbProfile(String name) {
        // The name needs a space followed by at least two characters, or substring and charAt
        // throw. With no space, spaceIdx is -1, so the short name starts at index 2 and the
        // variant is the first character.
        int spaceIdx = name.indexOf(" ");
        // Example: for "ab x-9c" the space is at 2, so this takes "9c" and gives "UXH9C", and the
        // variant below is 'x'. The character right after the variant is skipped.
        this.shortName = ("UXH" + name.substring(spaceIdx + 3)).toUpperCase();
        this.model = "UX-8HS";
        this.variant = name.charAt(spaceIdx + 1);
        this.rawName = name;

        // All name fields are set above before baseKey() is used to build the keys.
        BaseDevice.ProbeType device = BaseDevice.ProbeType.PROBE_USB;
        String keyA = device + "." + this.baseKey() + "." + ChainSlot.TRANS_A.toString();
        String keyB = device + "." + this.baseKey() + "." + ChainSlot.TRANS_B.toString();

        // Each node builds its presets, and so its whole settings graph, here at construction
        // time.
        ProbeNode pipeline0 = this.createDualTransport(keyA);
        ProbeNode pipeline1 = this.createSingleTransport(keyB);

        // Order matters: createPipeline takes get(0) as TRANS_A and get(1) as TRANS_B, so both
        // nodes must be added before it is called.
        this.nodes = new ArrayList();
        this.nodes.add(pipeline0);
        this.nodes.add(pipeline1);
        this.graph = this.createPipeline();
    }

    @Override
    public Channel openConnection(MessageCodec iface) {
        UltrasoundDevice ultrasoundDevice = new UltrasoundDevice(iface);
        // Each connection gets a new ControlledSequence and ChainCollector, but the per-node
        // graphs in this.nodes are shared with this.graph.
        ultrasoundDevice.setSettingsManager(ItemRegistry.forPipeline(createPipeline()));

        ConfigHolder builder = ResponseFactory.create();
        builder.gainFunction = new TransOffsetCurve();
        ultrasoundDevice.setDataPipe(builder);

        ultrasoundDevice.device = this;
        return ultrasoundDevice;
    }

    @Override
    public MessageCodec createConfig() {
        ScanController scanController = new ScanController();
        UsbScanDevice usbScanDevice = new UsbScanDevice();
        scanController.attachScanner(usbScanDevice);
        return scanController;
    }

    public NodeGraph createPipeline() {
        // The list must hold at least two ProbeNode entries because of the get(1) below.
        ScanItem chainItem = new ControlledSequence(false, true, this.nodes, 0);

        ChainCollector chainCollector = new ChainCollector();
        chainItem.addObserver(chainCollector);

        // The list is raw, so these casts are needed, and any other element type fails here with
        // ClassCastException.
        NodeGraph dualTrans = ((ProbeNode) this.nodes.get(0)).graph;
        NodeGraph singleTrans = ((ProbeNode) this.nodes.get(1)).graph;

        // The observer is attached before the graphs are registered. Each node graph is keyed by
        // its role name.
        chainCollector.add(dualTrans, ChainSlot.TRANS_A.toString());
        chainCollector.add(singleTrans, ChainSlot.TRANS_B.toString());

        ToggleSetting toggle = new ToggleSetting(true, true, false);

        // The device id comes from the full rawName, not from shortName.
        return NodeGraph.fromNodes(new ChannelSet(
                true,
                false,
                Setting.WifiModule.WIFI_MODUAL_BM23.toString(),
                BaseDevice.buildId(this.rawName)
        ), toggle, chainItem);
    }

    // ---- Preset builders ----

    ProbeConfig2 buildPresetA(String preset) {
        // Preset A: 192 lines of 512 samples, with four depth steps.
        ImageConfig.RadioParams radioParams0 = new ImageConfig.RadioParams();
        radioParams0.baseRate = 45.0F;
        radioParams0.scale = 1.0454522F;
        radioParams0.enabled = false;
        radioParams0.lineCount = 192;
        radioParams0.sampleCount = 512;

        // Each frequency is sampleRate / sizes[i]: 40e6/9 ≈ 4444444.5, 40e6/16 = 2500000, 40e6/24
        // ≈ 1666666.6 and 40e6/31 ≈ 1290322.6. Change sizes, frequencies and sampleRate together.
        radioParams0.frequencies[0] = 4444444.5F;
        radioParams0.frequencies[1] = 2500000.0F;
        radioParams0.frequencies[2] = 1666666.6F;
        radioParams0.frequencies[3] = 1290322.6F;

        radioParams0.sampleCounts[0] = 512;
        radioParams0.sampleCounts[1] = 512;
        radioParams0.sampleCounts[2] = 512;
        radioParams0.sampleCounts[3] = 512;

        radioParams0.depths[0] = 90.0F;
        radioParams0.depths[1] = 160.0F;
        radioParams0.depths[2] = 240.0F;
        radioParams0.depths[3] = 305.0F;

        radioParams0.sampleRate = 40000000.0F;

        radioParams0.sizes[0] = 9;
        radioParams0.sizes[1] = 16;
        radioParams0.sizes[2] = 24;
        radioParams0.sizes[3] = 31;

        UsbConstants usbConstants = new UsbConstants(5);
        radioParams0.table = usbConstants.build();

        ImageConfig.ExposureSettings exposureSettings = new ImageConfig.ExposureSettings();
        exposureSettings.mode = 1;
        exposureSettings.count = 1;

        // Exposure levels, weights, bandLevels and spanLevels all carry 40, 60, 80, 100 here. Keep
        // them in step.
        exposureSettings.levels[0][0] = 40.0F;
        exposureSettings.levels[1][0] = 60.0F;
        exposureSettings.levels[2][0] = 80.0F;
        exposureSettings.levels[3][0] = 100.0F;

        exposureSettings.kind = 1;
        exposureSettings.weights[0][0] = 40.0F;
        exposureSettings.weights[1][0] = 60.0F;
        exposureSettings.weights[2][0] = 80.0F;
        exposureSettings.weights[3][0] = 100.0F;

        // stages matches the number of offsets entries filled, so one stage has one offset.
        exposureSettings.stages = 1;
        exposureSettings.offsets[0] = 0;
        exposureSettings.lowLimit = 3.2F;
        exposureSettings.highLimit = 4.0F;

        ImageConfig.BufferParams bufferParams = new ImageConfig.BufferParams();
        bufferParams.startIndex = 1;
        bufferParams.bandCount = 4;

        bufferParams.bandLevels[0] = 40.0F;
        bufferParams.bandLevels[1] = 60.0F;
        bufferParams.bandLevels[2] = 80.0F;
        bufferParams.bandLevels[3] = 100.0F;

        bufferParams.frameRate = 20;
        bufferParams.lineCount = 16;
        // Integer division truncates: 512 * 2 / 5 = 1024 / 5 = 204.
        bufferParams.sampleCount = radioParams0.sampleCount * 2 / 5;
        bufferParams.blockSize = 16;
        bufferParams.blockCount = 64;
        bufferParams.stride = 4;

        // In this preset bandFrequencies and spanFrequencies are equal. spanWidth matches the four
        // spanFrequencies entries.
        bufferParams.bandFrequencies[0] = 1250;
        bufferParams.bandFrequencies[1] = 1600;
        bufferParams.bandFrequencies[2] = 2500;
        bufferParams.bandFrequencies[3] = 3200;
        bufferParams.gainStep = 2.5F;
        bufferParams.windowSize = 16;
        bufferParams.windowType = 1;
        bufferParams.phaseOffsets[0] = 0;
        bufferParams.spanCount = 4;

        bufferParams.spanLevels[0] = 40.0F;
        bufferParams.spanLevels[1] = 60.0F;
        bufferParams.spanLevels[2] = 80.0F;
        bufferParams.spanLevels[3] = 100.0F;
        bufferParams.spanWidth = 4;

        bufferParams.spanFrequencies[0] = 1250;
        bufferParams.spanFrequencies[1] = 1600;
        bufferParams.spanFrequencies[2] = 2500;
        bufferParams.spanFrequencies[3] = 3200;
        bufferParams.spanStep = 8;
        bufferParams.spanGain = 2.5F;

        bufferParams.altIndex = 1;
        bufferParams.altOffsets[0] = 0;
        bufferParams.altCount = 3;

        bufferParams.filterWeights[0] = 255;
        bufferParams.filterWeights[1] = 128;
        bufferParams.filterWeights[2] = 64;

        bufferParams.enabled = true;
        bufferParams.smooth = false;

        ProfileBuilder profileBuilder = new ProfileBuilder();
        profileBuilder.radio = radioParams0;
        profileBuilder.useRadio = true;
        profileBuilder.exposure = exposureSettings;
        profileBuilder.useExposure = true;
        profileBuilder.buffers = bufferParams;
        profileBuilder.useBuffers = true;

        ProbeConfig2 probeConfig = profileBuilder.buildNamed(preset);

        FrameProcessor frameProcessor = new FrameBuilder2();
        // The image buffer is sized from the radio params, 512 samples by 192 lines here.
        frameProcessor.imageSource = PixelFactory.create(radioParams0.sampleCount, radioParams0.lineCount, 32);

        LinkConfig linkConfig = new LinkConfig();
        linkConfig.linkType = 2;
        linkConfig.count = 2;
        // This preset's link stays inactive.
        linkConfig.configure(false, -1);
        linkConfig.active = false;

        frameProcessor.spectrumSource = CompounderFactory.create(linkConfig);
        frameProcessor.colorSource = SignalTransformer.create(linkConfig);
        frameProcessor.pwSource = new BlockDataBuffer();
        frameProcessor.dopplerOverlay = new FrameEncoder();
        frameProcessor.scanConverter = new Buffers.AveragingFilter(1);

        probeConfig.profile = frameProcessor;
        return probeConfig;
    }

    /**
     * Preset B has 128 lines, shallower depths and sizes 9, 12, 16, 20. Frequencies follow the
     * same rule: 40e6/12 ≈ 3333333.2 and 40e6/20 = 2000000.
     */
    ProbeConfig2 buildPresetB(String preset) {
        ImageConfig.RadioParams radioParams1 = new ImageConfig.RadioParams();
        radioParams1.baseRate = 0.0F;
        radioParams1.scale = 1.4835298F;
        radioParams1.enabled = false;
        radioParams1.lineCount = 128;
        radioParams1.sampleCount = 512;

        radioParams1.frequencies[0] = 4444444.5F;
        radioParams1.frequencies[1] = 3333333.2F;
        radioParams1.frequencies[2] = 2500000.0F;
        radioParams1.frequencies[3] = 2000000.0F;

        radioParams1.sampleCounts[0] = 512;
        radioParams1.sampleCounts[1] = 512;
        radioParams1.sampleCounts[2] = 512;
        radioParams1.sampleCounts[3] = 512;

        radioParams1.depths[0] = 90.0F;
        radioParams1.depths[1] = 120.0F;
        radioParams1.depths[2] = 160.0F;
        radioParams1.depths[3] = 200.0F;

        radioParams1.sampleRate = 40000000.0F;

        radioParams1.sizes[0] = 9;
        radioParams1.sizes[1] = 12;
        radioParams1.sizes[2] = 16;
        radioParams1.sizes[3] = 20;

        UsbConstants usbConstants = new UsbConstants(5);
        radioParams1.table = usbConstants.build();

        ImageConfig.ExposureSettings exposureSettings = new ImageConfig.ExposureSettings();
        exposureSettings.mode = 1;
        exposureSettings.count = 1;

        // Levels come in pairs (50, 50, 80, 80), mirrored in weights, bandLevels and spanLevels.
        exposureSettings.levels[0][0] = 50.0F;
        exposureSettings.levels[1][0] = 50.0F;
        exposureSettings.levels[2][0] = 80.0F;
        exposureSettings.levels[3][0] = 80.0F;

        exposureSettings.kind = 1;
        exposureSettings.weights[0][0] = 50.0F;
        exposureSettings.weights[1][0] = 50.0F;
        exposureSettings.weights[2][0] = 80.0F;
        exposureSettings.weights[3][0] = 80.0F;

        exposureSettings.stages = 1;
        exposureSettings.offsets[0] = 0;
        exposureSettings.lowLimit = 3.2F;
        exposureSettings.highLimit = 4.0F;

        ImageConfig.BufferParams bufferParams = new ImageConfig.BufferParams();
        bufferParams.startIndex = 1;
        bufferParams.bandCount = 4;

        bufferParams.bandLevels[0] = 50.0F;
        bufferParams.bandLevels[1] = 50.0F;
        bufferParams.bandLevels[2] = 80.0F;
        bufferParams.bandLevels[3] = 80.0F;

        bufferParams.frameRate = 20;
        bufferParams.lineCount = 16;
        // Same truncation as preset A: 204.
        bufferParams.sampleCount = radioParams1.sampleCount * 2 / 5;
        bufferParams.blockSize = 16;
        bufferParams.blockCount = 48;
        bufferParams.stride = 4;

        bufferParams.bandFrequencies[0] = 2000;
        bufferParams.bandFrequencies[1] = 3200;
        bufferParams.bandFrequencies[2] = 4000;
        bufferParams.bandFrequencies[3] = 5000;
        bufferParams.gainStep = 2.5F;
        bufferParams.windowSize = 16;
        bufferParams.windowType = 1;
        bufferParams.phaseOffsets[0] = 0;
        bufferParams.spanCount = 4;

        bufferParams.spanLevels[0] = 50.0F;
        bufferParams.spanLevels[1] = 50.0F;
        bufferParams.spanLevels[2] = 80.0F;
        bufferParams.spanLevels[3] = 80.0F;
        bufferParams.spanWidth = 4;

        // Unlike preset A, the span frequencies here differ from the band frequencies.
        bufferParams.spanFrequencies[0] = 2000;
        bufferParams.spanFrequencies[1] = 2500;
        bufferParams.spanFrequencies[2] = 3200;
        bufferParams.spanFrequencies[3] = 4000;
        bufferParams.spanStep = 8;
        bufferParams.spanGain = 2.5F;

        bufferParams.altIndex = 1;
        bufferParams.altOffsets[0] = 0;
        bufferParams.altCount = 3;

        bufferParams.filterWeights[0] = 255;
        bufferParams.filterWeights[1] = 128;
        bufferParams.filterWeights[2] = 64;

        bufferParams.enabled = true;
        bufferParams.smooth = false;

        ProfileBuilder profileBuilder = new ProfileBuilder();
        profileBuilder.radio = radioParams1;
        profileBuilder.useRadio = true;
        profileBuilder.exposure = exposureSettings;
        profileBuilder.useExposure = true;
        profileBuilder.buffers = bufferParams;
        profileBuilder.useBuffers = true;

        ProbeConfig2 probeConfig = profileBuilder.buildNamed(preset);

        FrameProcessor frameProcessor = new FrameBuilder2();
        frameProcessor.imageSource = PixelFactory.create(radioParams1.sampleCount, radioParams1.lineCount, 32);

        LinkConfig linkConfig = new LinkConfig();
        linkConfig.linkType = 2;
        linkConfig.count = 3;
        linkConfig.linkIndex = 1;
        // 48 is the same value as blockCount above. This preset's link is active and uses index 1.
        linkConfig.configure(true, 48);
        linkConfig.active = true;

        frameProcessor.spectrumSource = CompounderFactory.create(linkConfig);
        frameProcessor.colorSource = SignalTransformer.create(linkConfig);
        frameProcessor.pwSource = new BlockDataBuffer();
        frameProcessor.dopplerOverlay = new FrameEncoder();
        // scanConverter gets 0 here and 1 in the other presets.
        frameProcessor.scanConverter = new Buffers.AveragingFilter(0);

        probeConfig.profile = frameProcessor;
        return probeConfig;
    }

    /**
     * Compound preset: the only one with enabled set and a scale derived from limit.
     */
    ProbeConfig2 buildCompoundPreset(String preset) {
        ImageConfig.RadioParams radioParams = new ImageConfig.RadioParams();
        radioParams.baseRate = 100000.0F;
        // This uses the same 31.68 that is stored in limit below. Change both together.
        radioParams.scale = GainUtil.convert(31.68f);
        radioParams.enabled = true;
        radioParams.limit = 31.68F;
        radioParams.lineCount = 192;
        radioParams.sampleCount = 512;

        // Same sampleRate / sizes rule: 40e6/2 = 2e7, 40e6/4 = 1e7, 40e6/6 ≈ 6666666.5 and 40e6/10
        // = 4e6.
        radioParams.frequencies[0] = 2.0E7F;
        radioParams.frequencies[1] = 1.0E7F;
        radioParams.frequencies[2] = 6666666.5F;
        radioParams.frequencies[3] = 4000000.0F;

        radioParams.sampleCounts[0] = 502;
        radioParams.sampleCounts[1] = 502;
        radioParams.sampleCounts[2] = 502;
        radioParams.sampleCounts[3] = 502;

        radioParams.depths[0] = 20.0F;
        radioParams.depths[1] = 40.0F;
        radioParams.depths[2] = 60.0F;
        radioParams.depths[3] = 100.0F;

        radioParams.sampleRate = 40000000.0F;

        radioParams.sizes[0] = 2;
        radioParams.sizes[1] = 4;
        radioParams.sizes[2] = 6;
        radioParams.sizes[3] = 10;

        UsbConstants usbConstants = new UsbConstants(5);
        radioParams.table = usbConstants.build();

        ImageConfig.ExposureSettings exposure = new ImageConfig.ExposureSettings();
        exposure.mode = 0;
        exposure.count = 1;

        exposure.levels[0][0] = 6.0F;
        exposure.levels[1][0] = 10.0F;
        exposure.levels[2][0] = 20.0F;
        exposure.levels[3][0] = 30.0F;

        exposure.kind = 2;
        exposure.weights[0][0] = 6.0F;
        exposure.weights[1][0] = 10.0F;
        exposure.weights[2][0] = 20.0F;
        exposure.weights[3][0] = 30.0F;

        exposure.lowLimit = 7.5F;
        exposure.highLimit = 10.0F;
        // Three stages with offsets 0, +7, -7. The ±7 has the same magnitude as the values
        // TransOffsetCurve returns.
        exposure.stages = 3;
        exposure.offsets[0] = 0;
        exposure.offsets[1] = 7;
        exposure.offsets[2] = -7;

        ImageConfig.BufferParams bp = new ImageConfig.BufferParams();
        bp.startIndex = 0;
        bp.bandCount = 4;

        bp.bandLevels[0] = 10.0F;
        bp.bandLevels[1] = 15.0F;
        bp.bandLevels[2] = 25.0F;
        bp.bandLevels[3] = 35.0F;

        bp.frameRate = 10;
        bp.lineCount = 16;
        // 512 / 2 = 256, unlike the 2/5 ratio of the other presets.
        bp.sampleCount = radioParams.sampleCount / 2;
        bp.blockSize = 16;
        bp.blockCount = 64;
        bp.stride = 4;
        bp.bandFrequencies[0] = 1250;
        bp.bandFrequencies[1] = 2000;
        bp.bandFrequencies[2] = 3200;
        bp.bandFrequencies[3] = 4000;
        bp.gainStep = 5.0F;
        bp.windowSize = 16;
        // windowType equals the number of phaseOffsets filled (5), as altIndex does for
        // altOffsets. Preset A uses 1 for both.
        bp.windowType = 5;
        bp.phaseOffsets[0] = 0;
        bp.phaseOffsets[1] = 7;
        bp.phaseOffsets[2] = 12;
        bp.phaseOffsets[3] = -7;
        bp.phaseOffsets[4] = -12;

        bp.spanCount = 4;
        bp.spanLevels[0] = 10.0F;
        bp.spanLevels[1] = 15.0F;
        bp.spanLevels[2] = 25.0F;
        bp.spanLevels[3] = 35.0F;
        bp.spanWidth = 8;

        // Eight entries to match spanWidth 8. The last four are the first four doubled: 1250→2500,
        // 2000→4000, 3200→6400, 4000→8000.
        bp.spanFrequencies[0] = 1250;
        bp.spanFrequencies[1] = 2000;
        bp.spanFrequencies[2] = 3200;
        bp.spanFrequencies[3] = 4000;
        bp.spanFrequencies[4] = 2500;
        bp.spanFrequencies[5] = 4000;
        bp.spanFrequencies[6] = 6400;
        bp.spanFrequencies[7] = 8000;
        bp.spanStep = 8;
        bp.spanGain = 5.0F;

        bp.altIndex = 5;
        bp.altOffsets[0] = 0;
        bp.altOffsets[1] = 7;
        bp.altOffsets[2] = 12;
        bp.altOffsets[3] = -7;
        bp.altOffsets[4] = -12;

        bp.altCount = 3;
        bp.filterWeights[0] = 255;
        bp.filterWeights[1] = 128;
        bp.filterWeights[2] = 64;
        bp.enabled = true;
        bp.smooth = true;

        ProfileBuilder profileBuilder = new ProfileBuilder();
        profileBuilder.radio = radioParams;
        profileBuilder.useRadio = true;
        profileBuilder.exposure = exposure;
        profileBuilder.useExposure = true;
        profileBuilder.buffers = bp;
        profileBuilder.useBuffers = true;

        ProbeConfig2 probeConfig2 = profileBuilder.buildNamed(preset);
        // The compound item exists only in the built config, so this lookup must follow
        // buildNamed. If the item is absent, the flag is skipped instead of failing.
        ScanItem item = (ScanItem) probeConfig2.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());

        // resolveVisible() is called twice, and the cast assumes it returns a CompoundScanItem.
        if (item != null && item.resolveVisible() != null) {
            CompoundScanItem compoundScanItem = (CompoundScanItem) item.resolveVisible();
            compoundScanItem.setFlagAndNotify(true);
        }

        FrameProcessor pc = new FrameBuilder2();
        pc.imageSource = PixelFactory.create(radioParams.sampleCount, radioParams.lineCount, 32);

        // Only count is set; linkType and the other fields keep their LinkConfig defaults.
        LinkConfig linkConfig = new LinkConfig();
        linkConfig.count = 2;
        pc.spectrumSource = CompounderFactory.create(linkConfig);
        pc.colorSource = SignalTransformer.create(linkConfig);
        pc.pwSource = new BlockDataBuffer();
        pc.dopplerOverlay = new FrameEncoder();
        pc.scanConverter = new Buffers.AveragingFilter(1);

        MasterCompounder masterCompounder = new MasterCompounder();
        float[] perBandNoise = new float[4];
        // The loop bound 4 matches the four frequencies filled above. Example values: 770000 / 2e7
        // = 0.0385, 770000 / 1e7 = 0.077, 770000 / 4e6 = 0.1925.
        for (int i = 0; i < 4; i++) {
            perBandNoise[i] = (float) (770000.0 / radioParams.frequencies[i]);
        }
        // This takes the already derived scale and baseRate, so both must be set before this call.
        MultiBandProcessor processor = new MultiBandProcessor(
                radioParams.lineCount,
                radioParams.sampleCount,
                radioParams.baseRate,
                radioParams.scale,
                7.0f,
                perBandNoise,
                1.0f
        );
        masterCompounder.registerDefault(processor);
        pc.processor = masterCompounder;
        probeConfig2.profile = pc;
        return probeConfig2;
    }

    /**
     * Two presets share one base key: DEFAULT is built from preset A and BUILD_IN_PA from preset
     * B.
     */
    ProbeNode createDualTransport(String baseKey) {
        String defaultKey = baseKey + "." + ProbeConfig2.ScanMode.DEFAULT.toString();
        String buildInPrkey = baseKey + "." + ProbeConfig2.ScanMode.BUILD_IN_PA.toString();

        ProbeConfig2 b0 = this.buildPresetA(defaultKey);
        ProbeConfig2 b1 = this.buildPresetB(buildInPrkey);

        NodeGraph g0 = b0.config;
        NodeGraph g1 = b1.config;

        // The list is raw, and ChainProcessor receives the presets in this order, with b0 first.
        List list = new ArrayList();
        list.add(b0);
        list.add(b1);

        ScanItem modeSelectItem = new ChainProcessor(true, false, list, false);

        ChainLinker chainLinker = new ChainLinker();
        // Each preset graph is linked under the role name that matches its scan mode.
        chainLinker.link(g0, ProbeConfig2.ScanMode.DEFAULT.toString());
        chainLinker.link(g1, ProbeConfig2.ScanMode.BUILD_IN_PA.toString());

        // The observer is attached only after both links are registered.
        modeSelectItem.addObserver(chainLinker);

        NodeGraph graph = NodeGraph.fromNodes(modeSelectItem);
        return new ProbeNode(baseKey, graph, b0, b1);
    }

    /**
     * The compound transport holds a single DEFAULT preset.
     */
    ProbeNode createSingleTransport(String baseKey) {
        String compoundKey = baseKey + "." + ProbeConfig2.ScanMode.DEFAULT.toString();

        ProbeConfig2 b0 = this.buildCompoundPreset(compoundKey);

        NodeGraph g = b0.config;

        List list = new ArrayList();
        list.add(b0);

        ScanItem modeSelectItem = new ChainProcessor(false, false, list, false);

        ChainLinker chainLinker = new ChainLinker();
        chainLinker.link(g, ProbeConfig2.ScanMode.DEFAULT.toString());

        modeSelectItem.addObserver(chainLinker);

        NodeGraph graph = NodeGraph.fromNodes(modeSelectItem);
        return new ProbeNode(baseKey, graph, b0);
    }

    // ---- Inner classes ----

    static class TransOffsetCurve implements GainFunction {
        @Override
        public float gainAt(int tx, int rx) {
            // Only the low four bits of rx select the channel. For example, rx 17 gives channel 1,
            // which returns 7.0 when tx is 1.
            int channel = rx & 15;
            // Any tx other than 1, or any channel other than 1 or 3, returns 0.
            if (tx == 1) {
                if (channel == 1) return 7.0f;
                if (channel == 3) return -7.0f;
            }
            return 0.0f;
        }
    }
}
