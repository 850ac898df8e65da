/*
 * Builds the profile for a USB probe with two transducer slots. Slot A offers two presets selected
 * by scan mode, and slot B offers one compound preset. The constructor builds one ProbeNode per
 * slot and stores them in probes before calling createPipeline, which reads probes by index and so
 * depends on that order. createSession builds a further pipeline graph from the same list. Each
 * preset builder fills signal, channel and band settings, turns them into a ProbeConfig2 through
 * ProfileBuilder, and then attaches a FrameProcessor.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

class ProbeUsbProfile extends BaseDevice {

    ProbeUsbProfile(String name) {
        // The name needs at least two characters after its first space, or substring or charAt
        // throws StringIndexOutOfBoundsException. With no space, indexOf gives -1, so code starts
        // from index 2 and letter is the first character. Example: "Probe X-12" gives spaceIdx 5,
        // code "UXH12" and letter 'X'.
        int spaceIdx = name.indexOf(" ");
        this.code = ("UXH" + name.substring(spaceIdx + 3)).toUpperCase();
        this.model = "UX-8HS";
        this.letter = name.charAt(spaceIdx + 1);
        this.name = name;

        // All name fields are set above before getSuffix() is used to build the keys.
        BaseDevice.ProbeType device = BaseDevice.ProbeType.PROBE_USB;
        // The two keys differ only in the trailing slot name. createDualTransport and
        // createSingleTransport append a scan-mode name to each to form the preset keys.
        String keyA = device + "." + this.getSuffix() + "." + ChainSlot.TRANS_A.toString();
        String keyB = device + "." + this.getSuffix() + "." + ChainSlot.TRANS_B.toString();

        ProbeNode pipeline0 = this.createDualTransport(keyA);
        ProbeNode pipeline1 = this.createSingleTransport(keyB);

        this.probes = new ArrayList();
        this.probes.add(pipeline0);
        this.probes.add(pipeline1);
        this.pipeline = this.createPipeline();
    }

    /**
     * The settings manager gets a graph newly built by createPipeline rather than this.pipeline.
     * The data pipe uses TransOffsetCurve as its gain function, and the device keeps a
     * back-reference to this profile.
     */
    @Override
    public Channel createSession(MessageCodec iface) {
        UltrasoundDevice ultrasoundDevice = new UltrasoundDevice(iface);
        ultrasoundDevice.setSettingsManager(ItemRegistry.forPipeline(createPipeline()));

        ConfigHolder builder = UsbResponseFactory.create();
        builder.gainFunction = new TransOffsetCurve();
        ultrasoundDevice.setDataPipe(builder);

        ultrasoundDevice.device = this;
        return ultrasoundDevice;
    }

    /**
     * Each call returns a new ScanController with its own new UsbScanDevice attached.
     */
    @Override
    public MessageCodec createStatus() {
        ScanController scanController = new ScanController();
        UsbScanDevice usbScanDevice = new UsbScanDevice();
        scanController.attachScanner(usbScanDevice);
        return scanController;
    }

    /**
     * Wraps the slot list in a ControlledSequence starting at index 0 and registers a
     * ChainCollector that maps each slot's config graph to its slot name, so the attach order must
     * match the order of probes. probes needs at least two entries, or get(1) throws
     * IndexOutOfBoundsException.
     */
    public NodeGraph createPipeline() {
        ScanItem chainItem = new ControlledSequence(false, true, this.probes, 0);

        ChainCollector chainCollector = new ChainCollector();
        chainItem.addObserver(chainCollector);

        NodeGraph dualTrans = ((ProbeNode) this.probes.get(0)).config;
        NodeGraph singleTrans = ((ProbeNode) this.probes.get(1)).config;

        chainCollector.attach(dualTrans, ChainSlot.TRANS_A.toString());
        chainCollector.attach(singleTrans, ChainSlot.TRANS_B.toString());

        ToggleSetting toggle = new ToggleSetting(true, true, false);

        return NodeGraph.fromNodes(new ChannelSet(
                true,
                false,
                Setting.WifiModule.WIFI_MODUAL_BM23.toString(),
                BaseDevice.extractId(this.name)
        ), toggle, chainItem);
    }

    // ---- Preset builders ----

    ProbeConfig2 buildPresetA(String preset) {
        // First slot A preset: a 192 by 512 frame with four bands, built under the given key. Its
        // link runs two lanes and two channels, configured with (false, -1) and left disabled.
        BaseSettings.SignalConfig radioParams0 = new BaseSettings.SignalConfig();
        radioParams0.startX = 45.0F;
        radioParams0.startY = 1.0454522F;
        radioParams0.enabled = false;
        radioParams0.width = 192;
        radioParams0.height = 512;

        // Each gain equals rate divided by the delay at the same index, e.g. 40000000 / 16 =
        // 2500000 and 40000000 / 31 ≈ 1290322.6, so keep gains and delays in step when either
        // changes.
        radioParams0.gains[0] = 4444444.5F;
        radioParams0.gains[1] = 2500000.0F;
        radioParams0.gains[2] = 1666666.6F;
        radioParams0.gains[3] = 1290322.6F;

        radioParams0.levels[0] = 512;
        radioParams0.levels[1] = 512;
        radioParams0.levels[2] = 512;
        radioParams0.levels[3] = 512;

        radioParams0.scales[0] = 90.0F;
        radioParams0.scales[1] = 160.0F;
        radioParams0.scales[2] = 240.0F;
        radioParams0.scales[3] = 305.0F;

        radioParams0.rate = 40000000.0F;

        radioParams0.delays[0] = 9;
        radioParams0.delays[1] = 16;
        radioParams0.delays[2] = 24;
        radioParams0.delays[3] = 31;

        LookupTableBuilder usbConstants = new LookupTableBuilder(5);
        radioParams0.values = usbConstants.build();

        BaseSettings.ChannelConfig exposureSettings = new BaseSettings.ChannelConfig();
        exposureSettings.mode = 1;
        exposureSettings.count = 1;

        exposureSettings.harmonicOffCurves[0][0] = 40.0F;
        exposureSettings.harmonicOffCurves[1][0] = 60.0F;
        exposureSettings.harmonicOffCurves[2][0] = 80.0F;
        exposureSettings.harmonicOffCurves[3][0] = 100.0F;

        exposureSettings.secondaryCount = 1;
        exposureSettings.harmonicOnCurves[0][0] = 40.0F;
        exposureSettings.harmonicOnCurves[1][0] = 60.0F;
        exposureSettings.harmonicOnCurves[2][0] = 80.0F;
        exposureSettings.harmonicOnCurves[3][0] = 100.0F;

        exposureSettings.selectMode = 1;
        exposureSettings.selectList[0] = 0;
        exposureSettings.threshold = 3.2F;
        exposureSettings.ratio = 4.0F;

        BaseSettings.BandConfig bufferParams = new BaseSettings.BandConfig();
        bufferParams.focusStart = 1;
        // Each count in this block matches the entries filled after it: rows 4 with four points,
        // binCount 4 with four bins, channelCount 4 with four ranges, depthCount 3 with three
        // weights.
        bufferParams.rows = 4;

        bufferParams.points[0] = 40.0F;
        bufferParams.points[1] = 60.0F;
        bufferParams.points[2] = 80.0F;
        bufferParams.points[3] = 100.0F;

        bufferParams.offsetA = 20;
        bufferParams.scaleA = 16;
        // Integer arithmetic: 512 * 2 / 5 = 1024 / 5 = 204, with the remainder dropped.
        bufferParams.scaleB = radioParams0.height * 2 / 5;
        bufferParams.scaleC = 16;
        bufferParams.scaleD = 64;
        bufferParams.binCount = 4;

        bufferParams.binTable[0] = 1250;
        bufferParams.binTable[1] = 1600;
        bufferParams.binTable[2] = 2500;
        bufferParams.binTable[3] = 3200;
        bufferParams.speechLevel = 2.5F;
        bufferParams.stageCount = 16;
        bufferParams.valueCount = 1;
        bufferParams.valueList[0] = 0;
        bufferParams.rowCount = 4;

        bufferParams.rowValues[0] = 40.0F;
        bufferParams.rowValues[1] = 60.0F;
        bufferParams.rowValues[2] = 80.0F;
        bufferParams.rowValues[3] = 100.0F;
        bufferParams.channelCount = 4;

        bufferParams.channelRanges[0] = 1250;
        bufferParams.channelRanges[1] = 1600;
        bufferParams.channelRanges[2] = 2500;
        bufferParams.channelRanges[3] = 3200;
        bufferParams.channelScale = 8;
        bufferParams.focusDepth = 2.5F;

        bufferParams.pathCount = 1;
        bufferParams.pathAngles[0] = 0;
        bufferParams.depthCount = 3;

        bufferParams.weights[0] = 255;
        bufferParams.weights[1] = 128;
        bufferParams.weights[2] = 64;

        bufferParams.enabled = true;
        bufferParams.compressEnabled = false;

        ProfileBuilder profileBuilder = new ProfileBuilder();
        profileBuilder.signal = radioParams0;
        profileBuilder.signalEnabled = true;
        profileBuilder.channel = exposureSettings;
        profileBuilder.extended = true;
        profileBuilder.band = bufferParams;
        profileBuilder.main = true;

        ProbeConfig2 probeConfig = profileBuilder.build(preset);

        FrameProcessor frameProcessor = new FrameProcessor();
        // The image source takes its size from the signal config's height and width (512 by 192
        // here), so editing those fields resizes it too.
        frameProcessor.imageSource = ModeTable2.create(radioParams0.height, radioParams0.width, 32);

        LinkConfig linkConfig = new LinkConfig();
        linkConfig.lanes = 2;
        linkConfig.channels = 2;
        // enabled is assigned after configure, so the value written on the next line is the one
        // that stands.
        linkConfig.configure(false, -1);
        linkConfig.enabled = false;

        frameProcessor.spectrumSource = CompounderFactory.create(linkConfig);
        frameProcessor.colorSource = SignalTransformer.create(linkConfig);
        frameProcessor.pwSource = new BlockDataBuffer();
        frameProcessor.dopplerOverlay = new FrameEncoder();
        frameProcessor.scanConverter = new AveragingFilter(1);

        probeConfig.profile = frameProcessor;
        return probeConfig;
    }

    ProbeConfig2 buildPresetB(String preset) {
        // Second slot A preset, built like buildPresetA but with a 128-wide frame, other band and
        // focus values, and an enabled link of two lanes, three channels and mode 1, configured
        // with (true, 48).
        BaseSettings.SignalConfig radioParams1 = new BaseSettings.SignalConfig();
        radioParams1.startX = 0.0F;
        radioParams1.startY = 1.4835298F;
        radioParams1.enabled = false;
        radioParams1.width = 128;
        radioParams1.height = 512;

        // Same gain rule as preset A: 40000000 / 12 ≈ 3333333.2 and 40000000 / 20 = 2000000.
        radioParams1.gains[0] = 4444444.5F;
        radioParams1.gains[1] = 3333333.2F;
        radioParams1.gains[2] = 2500000.0F;
        radioParams1.gains[3] = 2000000.0F;

        radioParams1.levels[0] = 512;
        radioParams1.levels[1] = 512;
        radioParams1.levels[2] = 512;
        radioParams1.levels[3] = 512;

        radioParams1.scales[0] = 90.0F;
        radioParams1.scales[1] = 120.0F;
        radioParams1.scales[2] = 160.0F;
        radioParams1.scales[3] = 200.0F;

        radioParams1.rate = 40000000.0F;

        radioParams1.delays[0] = 9;
        radioParams1.delays[1] = 12;
        radioParams1.delays[2] = 16;
        radioParams1.delays[3] = 20;

        LookupTableBuilder usbConstants = new LookupTableBuilder(5);
        radioParams1.values = usbConstants.build();

        BaseSettings.ChannelConfig exposureSettings = new BaseSettings.ChannelConfig();
        exposureSettings.mode = 1;
        exposureSettings.count = 1;

        exposureSettings.harmonicOffCurves[0][0] = 50.0F;
        exposureSettings.harmonicOffCurves[1][0] = 50.0F;
        exposureSettings.harmonicOffCurves[2][0] = 80.0F;
        exposureSettings.harmonicOffCurves[3][0] = 80.0F;

        exposureSettings.secondaryCount = 1;
        exposureSettings.harmonicOnCurves[0][0] = 50.0F;
        exposureSettings.harmonicOnCurves[1][0] = 50.0F;
        exposureSettings.harmonicOnCurves[2][0] = 80.0F;
        exposureSettings.harmonicOnCurves[3][0] = 80.0F;

        exposureSettings.selectMode = 1;
        exposureSettings.selectList[0] = 0;
        exposureSettings.threshold = 3.2F;
        exposureSettings.ratio = 4.0F;

        BaseSettings.BandConfig bufferParams = new BaseSettings.BandConfig();
        bufferParams.focusStart = 1;
        bufferParams.rows = 4;

        bufferParams.points[0] = 50.0F;
        bufferParams.points[1] = 50.0F;
        bufferParams.points[2] = 80.0F;
        bufferParams.points[3] = 80.0F;

        bufferParams.offsetA = 20;
        bufferParams.scaleA = 16;
        bufferParams.scaleB = radioParams1.height * 2 / 5;
        bufferParams.scaleC = 16;
        bufferParams.scaleD = 48;
        bufferParams.binCount = 4;

        bufferParams.binTable[0] = 2000;
        bufferParams.binTable[1] = 3200;
        bufferParams.binTable[2] = 4000;
        bufferParams.binTable[3] = 5000;
        bufferParams.speechLevel = 2.5F;
        bufferParams.stageCount = 16;
        bufferParams.valueCount = 1;
        bufferParams.valueList[0] = 0;
        bufferParams.rowCount = 4;

        bufferParams.rowValues[0] = 50.0F;
        bufferParams.rowValues[1] = 50.0F;
        bufferParams.rowValues[2] = 80.0F;
        bufferParams.rowValues[3] = 80.0F;
        bufferParams.channelCount = 4;

        bufferParams.channelRanges[0] = 2000;
        bufferParams.channelRanges[1] = 2500;
        bufferParams.channelRanges[2] = 3200;
        bufferParams.channelRanges[3] = 4000;
        bufferParams.channelScale = 8;
        bufferParams.focusDepth = 2.5F;

        bufferParams.pathCount = 1;
        bufferParams.pathAngles[0] = 0;
        bufferParams.depthCount = 3;

        bufferParams.weights[0] = 255;
        bufferParams.weights[1] = 128;
        bufferParams.weights[2] = 64;

        bufferParams.enabled = true;
        bufferParams.compressEnabled = false;

        ProfileBuilder profileBuilder = new ProfileBuilder();
        profileBuilder.signal = radioParams1;
        profileBuilder.signalEnabled = true;
        profileBuilder.channel = exposureSettings;
        profileBuilder.extended = true;
        profileBuilder.band = bufferParams;
        profileBuilder.main = true;

        ProbeConfig2 probeConfig = profileBuilder.build(preset);

        FrameProcessor frameProcessor = new FrameProcessor();
        frameProcessor.imageSource = ModeTable2.create(radioParams1.height, radioParams1.width, 32);

        LinkConfig linkConfig = new LinkConfig();
        linkConfig.lanes = 2;
        linkConfig.channels = 3;
        linkConfig.mode = 1;
        linkConfig.configure(true, 48);
        linkConfig.enabled = true;

        frameProcessor.spectrumSource = CompounderFactory.create(linkConfig);
        frameProcessor.colorSource = SignalTransformer.create(linkConfig);
        frameProcessor.pwSource = new BlockDataBuffer();
        frameProcessor.dopplerOverlay = new FrameEncoder();
        // The filter argument is 0 here, where the other two presets pass 1.
        frameProcessor.scanConverter = new AveragingFilter(0);

        probeConfig.profile = frameProcessor;
        return probeConfig;
    }

    ProbeConfig2 buildCompoundPreset(String preset) {
        // Sole slot B preset, with the signal config enabled and startY derived from the clock
        // value through GainUtil.convert. It steers over five path angles and sets the flag on the
        // built config's compound item.
        BaseSettings.SignalConfig radioParams = new BaseSettings.SignalConfig();
        radioParams.startX = 100000.0F;
        radioParams.startY = GainUtil.convert(31.68f);
        radioParams.enabled = true;
        radioParams.clockMhz = 31.68F;
        radioParams.width = 192;
        radioParams.height = 512;

        // Gains again equal rate over delay: 40000000 / 2 = 2.0E7, / 4 = 1.0E7, / 6 ≈ 6666666.5, /
        // 10 = 4000000.
        radioParams.gains[0] = 2.0E7F;
        radioParams.gains[1] = 1.0E7F;
        radioParams.gains[2] = 6666666.5F;
        radioParams.gains[3] = 4000000.0F;

        radioParams.levels[0] = 502;
        radioParams.levels[1] = 502;
        radioParams.levels[2] = 502;
        radioParams.levels[3] = 502;

        radioParams.scales[0] = 20.0F;
        radioParams.scales[1] = 40.0F;
        radioParams.scales[2] = 60.0F;
        radioParams.scales[3] = 100.0F;

        radioParams.rate = 40000000.0F;

        radioParams.delays[0] = 2;
        radioParams.delays[1] = 4;
        radioParams.delays[2] = 6;
        radioParams.delays[3] = 10;

        LookupTableBuilder usbConstants = new LookupTableBuilder(5);
        radioParams.values = usbConstants.build();

        BaseSettings.ChannelConfig exposure = new BaseSettings.ChannelConfig();
        exposure.mode = 0;
        exposure.count = 1;

        exposure.harmonicOffCurves[0][0] = 6.0F;
        exposure.harmonicOffCurves[1][0] = 10.0F;
        exposure.harmonicOffCurves[2][0] = 20.0F;
        exposure.harmonicOffCurves[3][0] = 30.0F;

        exposure.secondaryCount = 2;
        exposure.harmonicOnCurves[0][0] = 6.0F;
        exposure.harmonicOnCurves[1][0] = 10.0F;
        exposure.harmonicOnCurves[2][0] = 20.0F;
        exposure.harmonicOnCurves[3][0] = 30.0F;

        exposure.threshold = 7.5F;
        exposure.ratio = 10.0F;
        // selectMode 3 matches three selectList entries, as valueCount and pathCount 5 match five
        // entries and channelCount 8 matches eight ranges; keep each count equal to its filled
        // entries when editing a list.
        exposure.selectMode = 3;
        exposure.selectList[0] = 0;
        exposure.selectList[1] = 7;
        exposure.selectList[2] = -7;

        BaseSettings.BandConfig bp = new BaseSettings.BandConfig();
        bp.focusStart = 0;
        bp.rows = 4;

        bp.points[0] = 10.0F;
        bp.points[1] = 15.0F;
        bp.points[2] = 25.0F;
        bp.points[3] = 35.0F;

        bp.offsetA = 10;
        bp.scaleA = 16;
        // 512 / 2 = 256, where the other presets use height * 2 / 5.
        bp.scaleB = radioParams.height / 2;
        bp.scaleC = 16;
        bp.scaleD = 64;
        bp.binCount = 4;
        bp.binTable[0] = 1250;
        bp.binTable[1] = 2000;
        bp.binTable[2] = 3200;
        bp.binTable[3] = 4000;
        bp.speechLevel = 5.0F;
        bp.stageCount = 16;
        bp.valueCount = 5;
        bp.valueList[0] = 0;
        bp.valueList[1] = 7;
        bp.valueList[2] = 12;
        bp.valueList[3] = -7;
        bp.valueList[4] = -12;

        bp.rowCount = 4;
        bp.rowValues[0] = 10.0F;
        bp.rowValues[1] = 15.0F;
        bp.rowValues[2] = 25.0F;
        bp.rowValues[3] = 35.0F;
        bp.channelCount = 8;

        bp.channelRanges[0] = 1250;
        bp.channelRanges[1] = 2000;
        bp.channelRanges[2] = 3200;
        bp.channelRanges[3] = 4000;
        bp.channelRanges[4] = 2500;
        bp.channelRanges[5] = 4000;
        bp.channelRanges[6] = 6400;
        bp.channelRanges[7] = 8000;
        bp.channelScale = 8;
        bp.focusDepth = 5.0F;

        bp.pathCount = 5;
        bp.pathAngles[0] = 0;
        bp.pathAngles[1] = 7;
        bp.pathAngles[2] = 12;
        bp.pathAngles[3] = -7;
        bp.pathAngles[4] = -12;

        bp.depthCount = 3;
        bp.weights[0] = 255;
        bp.weights[1] = 128;
        bp.weights[2] = 64;
        bp.enabled = true;
        bp.compressEnabled = true;

        ProfileBuilder profileBuilder = new ProfileBuilder();
        profileBuilder.signal = radioParams;
        profileBuilder.signalEnabled = true;
        profileBuilder.channel = exposure;
        profileBuilder.extended = true;
        profileBuilder.band = bp;
        profileBuilder.main = true;

        ProbeConfig2 probeConfig2 = profileBuilder.build(preset);
        // When the compound key is missing or its visible item is null, the flag is left alone. A
        // visible item of any other type throws ClassCastException at the cast.
        ScanItem item = (ScanItem) probeConfig2.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());

        if (item != null && item.resolveVisible() != null) {
            CompoundScanItem compoundScanItem = (CompoundScanItem) item.resolveVisible();
            compoundScanItem.setFlagAndNotify(true);
        }

        FrameProcessor pc = new FrameProcessor();
        pc.imageSource = ModeTable2.create(radioParams.height, radioParams.width, 32);

        LinkConfig linkConfig = new LinkConfig();
        // Only lanes is set here and configure is not called, unlike the other two presets.
        linkConfig.lanes = 2;
        pc.spectrumSource = CompounderFactory.create(linkConfig);
        pc.colorSource = SignalTransformer.create(linkConfig);
        pc.pwSource = new BlockDataBuffer();
        pc.dopplerOverlay = new FrameEncoder();
        pc.scanConverter = new AveragingFilter(1);

        MasterCompounder masterCompounder = new MasterCompounder();
        // One noise value per band from its gain: 770000 / 2.0E7 = 0.0385, 770000 / 1.0E7 = 0.077,
        // 770000 / 4000000 = 0.1925. The bound 4 matches the four gains set above.
        float[] perBandNoise = new float[4];
        for (int i = 0; i < 4; i++) {
            perBandNoise[i] = (float) (770000.0 / radioParams.gains[i]);
        }
        // The processor takes the frame size and startX and startY from the signal config, the
        // same geometry the image source uses.
        MultiBandProcessor processor = new MultiBandProcessor(
                radioParams.width,
                radioParams.height,
                radioParams.startX,
                radioParams.startY,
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
     * Builds both slot A presets under baseKey plus the DEFAULT and BUILD_IN_PA mode names, offers
     * them through a ChainProcessor, and lets a ChainLinker map each preset's graph to its mode
     * name. The list order and the attach order both put DEFAULT first.
     */
    ProbeNode createDualTransport(String baseKey) {
        String defaultKey = baseKey + "." + ProbeConfig2.ScanMode.DEFAULT.toString();
        String buildInPrkey = baseKey + "." + ProbeConfig2.ScanMode.BUILD_IN_PA.toString();

        ProbeConfig2 b0 = this.buildPresetA(defaultKey);
        ProbeConfig2 b1 = this.buildPresetB(buildInPrkey);

        NodeGraph g0 = b0.config;
        NodeGraph g1 = b1.config;

        List list = new ArrayList();
        list.add(b0);
        list.add(b1);

        ScanItem modeSelectItem = new ChainProcessor(true, false, list, false);

        ChainLinker chainLinker = new ChainLinker();
        chainLinker.attach(g0, ProbeConfig2.ScanMode.DEFAULT.toString());
        chainLinker.attach(g1, ProbeConfig2.ScanMode.BUILD_IN_PA.toString());

        modeSelectItem.addObserver(chainLinker);

        NodeGraph graph = NodeGraph.fromNodes(modeSelectItem);
        return new ProbeNode(baseKey, graph, b0, b1);
    }

    /**
     * Same structure as createDualTransport, with one compound preset under the DEFAULT mode name.
     * Its ChainProcessor gets true as the first argument where this one gets false.
     */
    ProbeNode createSingleTransport(String baseKey) {
        String compoundKey = baseKey + "." + ProbeConfig2.ScanMode.DEFAULT.toString();

        ProbeConfig2 b0 = this.buildCompoundPreset(compoundKey);

        NodeGraph g = b0.config;

        List list = new ArrayList();
        list.add(b0);

        ScanItem modeSelectItem = new ChainProcessor(false, false, list, false);

        ChainLinker chainLinker = new ChainLinker();
        chainLinker.attach(g, ProbeConfig2.ScanMode.DEFAULT.toString());

        modeSelectItem.addObserver(chainLinker);

        NodeGraph graph = NodeGraph.fromNodes(modeSelectItem);
        return new ProbeNode(baseKey, graph, b0);
    }

    // ---- Inner classes ----

    static class TransOffsetCurve implements GainFunction {
        /**
         * Only tx 1 gets an offset, chosen by the low four bits of rx: channel 1 gives 7.0,
         * channel 3 gives -7.0, and anything else gives 0. Example: 17 & 15 = 1, so gainAt(1, 17)
         * is 7.0 while gainAt(0, 17) is 0.0.
         */
        @Override
        public float gainAt(int tx, int rx) {
            int channel = rx & 15;
            if (tx == 1) {
                if (channel == 1) return 7.0f;
                if (channel == 3) return -7.0f;
            }
            return 0.0f;
        }
    }
}
