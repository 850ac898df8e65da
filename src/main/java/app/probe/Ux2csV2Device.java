package app.probe;

import java.util.ArrayList;
import java.util.List;

class Ux2csV2Device extends BaseDevice {

    Ux2csV2Device(String deviceString) {
        // The device string must have a space followed by at least two characters. With no space,
        // indexOf gives -1 and parsing starts from index 0. With fewer than two characters after
        // the space, substring throws StringIndexOutOfBoundsException.
        int spaceIndex = deviceString.indexOf(" ");
        // The character right after the space is skipped. For "UX2CS A_ab12" the space is at 5, so
        // the code is "UXC" + "ab12", upper-cased to "UXCAB12".
        this.code= ("UXC" + deviceString.substring(spaceIndex + 0x3)).toUpperCase();
        this.model= "UX-2CS";
        // For the same example, channel is 'A', the character directly after the space.
        this.channel = deviceString.charAt(spaceIndex + 0x1);
        this.fullName = deviceString;
        ProbeType probeType = ProbeType.PROBE_WIFI;
        // Sub-paths have the form "<probeType>.<deviceId>.<kind>". The two paths differ only in
        // the session kind.
        String transASubPath = probeType + "." + this.deviceId() + "." + ChainSlot.TRANS_A.toString();
        String transBSubPath = probeType + "." + this.deviceId() + "." + ChainSlot.TRANS_B.toString();
        ProbeNode transANode = createTransA(transASubPath);
        ProbeNode transBNode = createTransB(transBSubPath);
        // Order matters: index 0 must be TRANS_A and index 1 TRANS_B. buildPipeline reads them
        // back by those indices.
        this.probes = new ArrayList();
        probes.add(transANode);
        probes.add(transBNode);
        // This must run after probes is filled, because buildPipeline reads this.probes.
        this.pipeline = this.buildPipeline();
    }

    @Override
    public Channel createSession(MessageCodec codec) {
        SessionContext sessionContext = new SessionContext(codec);
        // Each session gets a newly built top-level graph, not this.pipeline. The per-probe graphs
        // inside it are the same objects held in this.probes.
        sessionContext.bindState(ItemRegistry.forPipeline(this.buildPipeline()));
        Context context = new DefaultConfigHolder();
        context.gainFunction = new GainCurve();
        sessionContext.bindContext(context);
        sessionContext.device = this;
        return sessionContext;
    }

    @Override
    public MessageCodec createConfig() {
        // Each call returns a new ProbeSession2 with its own new socket.
        ProbeSession2 session = new ProbeSession2();
        session.attachSocket(new DefaultSocket());
        return session;
    }

    // Fixed gain offsets for sample codes 129 and 131, zero otherwise
    static class GainCurve implements GainFunction {

        @Override
        public float gainAt(int capture, int sample) {
            // Only the sample code matters; capture is ignored. The same +7/-7 values appear as
            // offsets in the fast profile.
            if (sample == 129) {
                return 7.0f;
            }
            if (sample == 131) {
                return -7.0f;
            }
            return 0.0f;
        }
    }

    public NodeGraph buildPipeline() {
        // Ids 0 and 1 line up with the indices of the TRANS_A and TRANS_B probes.
        List<Integer> registeredIds = new ArrayList();
        registeredIds.add(0x0);
        registeredIds.add(0x1);
        BaseState unitChecker = new ImageUnitChecker( true, true, this.probes, registeredIds);
        TransducerResolver resolver = new TransducerResolver();
        unitChecker.bind(resolver);
        // The casts assume both entries are ProbeNode. This fails if probes holds fewer than two
        // entries.
        NodeGraph transAPipeline = ((ProbeNode) this.probes.get(0x0)).pipeline;
        NodeGraph transBPipeline = ((ProbeNode) this.probes.get(0x1)).pipeline;
        resolver.link(transAPipeline, ChainSlot.TRANS_A.toString());
        resolver.link(transBPipeline, ChainSlot.TRANS_B.toString());
        ToggleSetting powerToggle = new ToggleSetting( true, true, false);
        return NodeGraph.fromNodes(new ChannelSet( true, false,  Setting.WifiModule.WIFI_MODUAL_BM23.toString(), BaseDevice.describe(this.fullName)), powerToggle, unitChecker, LabeledSetting.create( true, false));
    }

    ProbeNode createTransA(String subPath) {
        // The sub-path becomes "<subPath>.<DEFAULT>". The same suffix is built in createTransB.
        String transASubPath = subPath + "." + ProbeConfig2.ScanMode.DEFAULT.toString();
        ProbeConfig2.ScanMode.BUILD_IN_PA.toString();
        ProbeConfig2 transAConfig = this.buildFastProfile(transASubPath);
        NodeGraph fastProfilePipeline = transAConfig.config;
        List hwConfigs = new ArrayList();
        hwConfigs.add(transAConfig);
        // The only difference from createTransB's processor is the first flag: true here, false
        // there.
        BaseState chainProcessor = new ChainProcessor( true, false,  hwConfigs, false);
        ChainLinker chainLinker = new ChainLinker();
        chainLinker.link(fastProfilePipeline, ProbeConfig2.ScanMode.DEFAULT.toString());
        chainProcessor.bind(chainLinker);
        NodeGraph transAPipeline = NodeGraph.fromNodes(chainProcessor);
        return new ProbeNode( subPath, transAPipeline, transAConfig);
    }

    ProbeNode createTransB(String subPath) {
        // Concatenation calls toString() implicitly, so the suffix matches createTransA.
        String transBSubPath = subPath + "." + ProbeConfig2.ScanMode.DEFAULT;
        ProbeConfig2 transBConfig = this.buildSlowProfile(transBSubPath);
        NodeGraph slowProfilePipeline = transBConfig.config;
        List hwConfigs = new ArrayList();
        hwConfigs.add(transBConfig);
        BaseState chainProcessor = new ChainProcessor( false, false,  hwConfigs, false);
        ChainLinker chainLinker = new ChainLinker();
        chainLinker.link(slowProfilePipeline, ProbeConfig2.ScanMode.DEFAULT.toString());
        chainProcessor.bind(chainLinker);
        NodeGraph transBPipeline = NodeGraph.fromNodes(chainProcessor);
        return new ProbeNode( subPath, transBPipeline, transBConfig);
    }

    ProbeConfig2 buildFastProfile(String subPath) {
        ImageConfig.RadioParams radioParams = new ImageConfig.RadioParams();
        radioParams.rate = 100000.0f;
        radioParams.gain = GainUtil.compute(64.0f);
        radioParams.enabled = true;
        radioParams.scale = 64.0f;
        radioParams.lines = 128;
        radioParams.width = 512;

        radioParams.freqs[0] = 10000000.0f;
        radioParams.freqs[1] = 6666666.7f;
        radioParams.freqs[2] = 5000000.0f;
        radioParams.freqs[3] = 4000000.0f;

        // Each size is 502, while width is 512. The slow profile uses 512 for both.
        radioParams.sizes[0] = 502;
        radioParams.sizes[1] = 502;
        radioParams.sizes[2] = 502;
        radioParams.sizes[3] = 502;

        radioParams.levels[0] = 40.0f;
        radioParams.levels[1] = 60.0f;
        radioParams.levels[2] = 80.0f;
        radioParams.levels[3] = 100.0f;

        radioParams.limit = 40000000.0f;

        radioParams.steps[0] = 4;
        radioParams.steps[1] = 6;
        radioParams.steps[2] = 8;
        radioParams.steps[3] = 10;

        radioParams.table = new LookupTableBuilder(5).build();

        ImageConfig.ExposureSettings exposureSettings = new ImageConfig.ExposureSettings();
        exposureSettings.minMode = 1;
        exposureSettings.maxMode = 2;
        exposureSettings.curvesA[0][0] = 10.0f;
        exposureSettings.curvesA[0][1] = 20.0f;
        exposureSettings.curvesA[1][0] = 10.0f;
        exposureSettings.curvesA[1][1] = 30.0f;
        exposureSettings.curvesA[2][0] = 15.0f;
        exposureSettings.curvesA[2][1] = 40.0f;
        exposureSettings.curvesA[3][0] = 15.0f;
        exposureSettings.curvesA[3][1] = 70.0f;
        exposureSettings.countA = 2;
        exposureSettings.curvesB[0][0] = 10.0f;
        exposureSettings.curvesB[0][2] = 20.0f;
        exposureSettings.curvesB[1][0] = 10.0f;
        exposureSettings.curvesB[1][1] = 25.0f;
        exposureSettings.curvesB[2][0] = 15.0f;
        exposureSettings.curvesB[2][1] = 30.0f;
        exposureSettings.curvesB[3][0] = 15.0f;
        exposureSettings.curvesB[3][1] = 40.0f;
        exposureSettings.countB = 3;
        exposureSettings.offsets[0] = 0;
        exposureSettings.offsets[1] = 7;
        exposureSettings.offsets[2] = -7;
        exposureSettings.minLevel = 6.5f;
        exposureSettings.maxLevel = 8.0f;

        ImageConfig.BufferParams bufferParams = new ImageConfig.BufferParams();
        bufferParams.kind = 1;
        bufferParams.bands = 4;
        bufferParams.gains[0] = 10.0f;
        bufferParams.gains[1] = 20.0f;
        bufferParams.gains[2] = 30.0f;
        bufferParams.gains[3] = 50.0f;
        bufferParams.limit = 10;
        bufferParams.span = 16;
        // Half the line width: 512 / 2 = 256.
        bufferParams.size = radioParams.width / 2;
        bufferParams.stride = 16;
        bufferParams.blockSize = 64;
        bufferParams.count = 4;
        bufferParams.bandFreqs[0] = 1250;
        bufferParams.bandFreqs[1] = 1600;
        bufferParams.bandFreqs[2] = 3200;
        bufferParams.bandFreqs[3] = 4000;
        bufferParams.scale = 5.0f;
        bufferParams.window = 16;
        bufferParams.order = 3;
        bufferParams.offsets[0] = 0;
        bufferParams.offsets[1] = 7;
        bufferParams.offsets[2] = -7;
        bufferParams.countB = 4;
        bufferParams.gainsB[0] = 10.0f;
        bufferParams.gainsB[1] = 20.0f;
        bufferParams.gainsB[2] = 30.0f;
        bufferParams.gainsB[3] = 50.0f;
        bufferParams.countC = 4;
        bufferParams.freqsB[0] = 1250;
        bufferParams.freqsB[1] = 1600;
        bufferParams.freqsB[2] = 3200;
        bufferParams.freqsB[3] = 4000;
        bufferParams.windowB = 8;
        bufferParams.gainB = 5.0f;
        bufferParams.orderB = 3;
        bufferParams.offsetsB[0] = 0;
        bufferParams.offsetsB[1] = 7;
        bufferParams.offsetsB[2] = -7;
        bufferParams.orderC = 3;
        bufferParams.weights[0] = 255;
        bufferParams.weights[1] = 128;
        bufferParams.weights[2] = 64;
        bufferParams.flagA = true;
        bufferParams.flagB = true;

        ImageConfig.ColorSettings colorSettings = new ImageConfig.ColorSettings();
        colorSettings.lines = 256;
        colorSettings.samples = 128;
        colorSettings.blockA = 32;
        colorSettings.rows = 128;
        colorSettings.blockB = 32;

        ProfileBuilder builder = new ProfileBuilder();
        builder.radio = radioParams;
        builder.radioEnabled = true;
        builder.exposure = exposureSettings;
        builder.exposureEnabled = true;
        builder.buffer = bufferParams;
        builder.bufferEnabled = true;
        builder.color = colorSettings;
        builder.colorEnabled = true;

        ProbeConfig2 profile = builder.buildNamed(subPath);

        // Switch on the compound item when the profile has one
        BaseState compoundState = (BaseState) profile.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());
        // resolveVisible() is called again below. The null checks guard that second call and the
        // cast.
        if (compoundState != null && compoundState.resolveVisible() != null) {
            ((CompoundScanItem) compoundState.resolveVisible()).setFlagAndNotify(true);
        }
        FrameProcessor frameProcessor = new ImageDataProcessor();
        ModeTable modeTable = new ModeTable();
        String bMode = Setting.ScanMode.MODE_B.toString();
        // MODE_B and MODE_BM get a fixed 256 lines. The other modes use radioParams.lines (128)
        // with 32.
        modeTable.put(bMode, radioParams.width, 256, 0);
        String bmMode = Setting.ScanMode.MODE_BM.toString();
        modeTable.put(bmMode, radioParams.width, 256, 0);
        String bcMode = Setting.ScanMode.MODE_BC.toString();
        modeTable.put(bcMode, radioParams.width, radioParams.lines, 32);
        String bpMode = Setting.ScanMode.MODE_BP.toString();
        modeTable.put(bpMode, radioParams.width, radioParams.lines, 32);
        String bdMode = Setting.ScanMode.MODE_BD.toString();
        modeTable.put(bdMode, radioParams.width, radioParams.lines, 32);
        frameProcessor.imageSource = modeTable;

        LinkConfig linkConfig = new LinkConfig();
        frameProcessor.spectrumSource = CompounderFactory.create(linkConfig);
        frameProcessor.colorSource = SignalTransformer.create(linkConfig);
        frameProcessor.pwSource = new BlockDataBuffer();
        (frameProcessor.dopplerOverlay = new FrameBuilder()).configure(true, colorSettings.samples);

        Buffers.AveragingFilter scanConverter = new Buffers.AveragingFilter(0);
        frameProcessor.scanConverter = scanConverter;

        MasterCompounder masterCompounder = new MasterCompounder();
        float[] effectiveDuration = new float[4];
        // The bound of 4 matches the four entries set in radioParams.freqs.
        for (int i = 0; i < 4; i++) {
            // Duration is 7.7e5 divided by frequency. The four values are 0.077, 0.1155, 0.154 and
            // 0.1925.
            effectiveDuration[i] = (float) (7.7E5 / radioParams.freqs[i]);
        }
        // Built with radioParams.lines (128). The next processor uses colorSettings.lines (256).
        MultiBandProcessor bModeProcessor = new MultiBandProcessor(radioParams.lines, radioParams.width, radioParams.rate, radioParams.gain, 7.0f, effectiveDuration, 1.0f);
        MultiBandProcessor bcModeProcessor = new MultiBandProcessor(colorSettings.lines, radioParams.width, radioParams.rate, radioParams.gain, 7.0f, effectiveDuration, 1.0f);
        masterCompounder.registerDefault(bModeProcessor);
        // MODE_B and MODE_BM are registered to the 256-line processor, matching the 256 lines the
        // mode table gives them.
        masterCompounder.register(bcModeProcessor, Setting.ScanMode.MODE_B.toString());
        masterCompounder.register(bcModeProcessor, Setting.ScanMode.MODE_BM.toString());
        frameProcessor.processor = masterCompounder;

        ScanSettings displaySettings = new ScanSettings();
        displaySettings.setSize(true, radioParams.lines, radioParams.width);
        displaySettings.setDepth(true, radioParams.width);
        frameProcessor.renderer = displaySettings;

        profile.profile = frameProcessor;
        return profile;
    }

    ProbeConfig2 buildSlowProfile(String subPath) {
        ImageConfig.RadioParams hardwareParams = new ImageConfig.RadioParams();
        // Rate and enabled differ from the fast profile (100000 and true). Frequencies, levels and
        // steps are the same.
        hardwareParams.rate = 10.0f;
        hardwareParams.gain = 2.6354473f;
        hardwareParams.enabled = false;
        hardwareParams.lines = 128;
        hardwareParams.width = 512;
        hardwareParams.freqs[0] = 10000000.0f;
        hardwareParams.freqs[1] = 6666666.7f;
        hardwareParams.freqs[2] = 5000000.0f;
        hardwareParams.freqs[3] = 4000000.0f;
        // 0x200 is 512, equal to width.
        hardwareParams.sizes[0] = 0x200;
        hardwareParams.sizes[1] = 0x200;
        hardwareParams.sizes[2] = 0x200;
        hardwareParams.sizes[3] = 0x200;
        hardwareParams.levels[0] = 40.0f;
        hardwareParams.levels[1] = 60.0f;
        hardwareParams.levels[2] = 80.0f;
        hardwareParams.levels[3] = 100.0f;
        hardwareParams.limit = 40000000.0f;
        hardwareParams.steps[0] = 0x4;
        hardwareParams.steps[1] = 0x6;
        hardwareParams.steps[2] = 0x8;
        hardwareParams.steps[3] = 10;
        hardwareParams.table = new LookupTableBuilder( 4).build();

        ImageConfig.ExposureSettings signalConfig = new ImageConfig.ExposureSettings();
        signalConfig.minMode = 1;
        signalConfig.maxMode = 2;
        signalConfig.curvesA[0][0] = 6.0f;
        signalConfig.curvesA[0][1] = 15.0f;
        signalConfig.curvesA[1][0] = 12.0f;
        signalConfig.curvesA[1][1] = 25.0f;
        signalConfig.curvesA[2][0] = 15.0f;
        signalConfig.curvesA[2][1] = 30.0f;
        signalConfig.curvesA[3][0] = 20.0f;
        signalConfig.curvesA[3][1] = 50.0f;
        signalConfig.countA = 2;
        signalConfig.curvesB[0][0] = 6.0f;
        signalConfig.curvesB[0][1] = 15.0f;
        signalConfig.curvesB[1][0] = 12.0f;
        signalConfig.curvesB[1][1] = 25.0f;
        signalConfig.curvesB[2][0] = 15.0f;
        signalConfig.curvesB[2][1] = 30.0f;
        signalConfig.curvesB[3][0] = 20.0f;
        signalConfig.curvesB[3][1] = 50.0f;
        // Only one B curve count and a single offset are used here. The fast profile has three
        // offsets.
        signalConfig.countB = 1;
        signalConfig.offsets[0] = 0;
        signalConfig.minLevel = 6.5f;
        signalConfig.maxLevel = 8.0f;

        ImageConfig.BufferParams bufferParams = new ImageConfig.BufferParams();
        bufferParams.kind = 0;
        bufferParams.bands = 4;
        bufferParams.gains[0] = 12.0f;
        bufferParams.gains[1] = 20.0f;
        bufferParams.gains[2] = 30.0f;
        bufferParams.gains[3] = 50.0f;
        bufferParams.limit = 10;
        bufferParams.span = 16;
        // Integer division: 512 / 3 = 170, with the remainder dropped.
        bufferParams.size = hardwareParams.width / 3;
        bufferParams.stride = 16;
        bufferParams.blockSize = 64;
        bufferParams.count = 4;
        bufferParams.bandFreqs[0] = 1250;
        bufferParams.bandFreqs[1] = 2000;
        bufferParams.bandFreqs[2] = 3200;
        bufferParams.bandFreqs[3] = 4000;
        bufferParams.scale = 8.0f;
        bufferParams.window = 16;
        bufferParams.order = 1;
        bufferParams.offsets[0] = 0;
        bufferParams.countB = 4;
        bufferParams.gainsB[0] = 12.0f;
        bufferParams.gainsB[1] = 20.0f;
        bufferParams.gainsB[2] = 30.0f;
        bufferParams.gainsB[3] = 50.0f;
        bufferParams.countC = 4;
        bufferParams.freqsB[0] = 1250;
        bufferParams.freqsB[1] = 2000;
        bufferParams.freqsB[2] = 3200;
        bufferParams.freqsB[3] = 4000;
        bufferParams.windowB = 8;
        bufferParams.gainB = 8.0f;
        bufferParams.orderB = 1;
        bufferParams.offsetsB[0] = 0;
        bufferParams.orderC = 3;
        bufferParams.weights[0] = 255;
        bufferParams.weights[1] = 128;
        bufferParams.weights[2] = 64;
        bufferParams.flagA = true;
        bufferParams.flagB = true;

        ImageConfig.ColorSettings transformParams = new ImageConfig.ColorSettings();
        transformParams.lines = 256;
        transformParams.samples = 128;
        transformParams.blockA = 32;
        transformParams.rows = 128;
        transformParams.blockB = 32;

        ProfileBuilder builder = new ProfileBuilder();
        builder.radio = hardwareParams;
        builder.radioEnabled = true;
        builder.exposure = signalConfig;
        builder.exposureEnabled = true;
        builder.buffer = bufferParams;
        builder.bufferEnabled = true;
        builder.color = transformParams;
        builder.colorEnabled = true;

        ProbeConfig2 profile = builder.buildNamed(subPath);
        // Unlike the fast profile, there is no compound switch-on and no MasterCompounder.
        // frameProcessor.processor is not assigned here.
        FrameProcessor frameProcessor = new ImageDataProcessor();
        ModeTable imageSource = new ModeTable();
        imageSource.put(Setting.ScanMode.MODE_B.toString(), hardwareParams.width, 256, 0);
        imageSource.put(Setting.ScanMode.MODE_BM.toString(), hardwareParams.width, 256, 0);
        imageSource.put(Setting.ScanMode.MODE_BC.toString(), hardwareParams.width, hardwareParams.lines, 32);
        imageSource.put(Setting.ScanMode.MODE_BP.toString(), hardwareParams.width, hardwareParams.lines, 32);
        imageSource.put(Setting.ScanMode.MODE_BD.toString(), hardwareParams.width, hardwareParams.lines, 32);
        frameProcessor.imageSource = imageSource;

        LinkConfig extractorConfig = new LinkConfig();
        frameProcessor.spectrumSource = CompounderFactory.create(extractorConfig);
        frameProcessor.colorSource = SignalTransformer.create(extractorConfig);
        frameProcessor.pwSource = new BlockDataBuffer();
        (frameProcessor.dopplerOverlay = new FrameBuilder()).configure(true, transformParams.samples);
        Buffers.AveragingFilter avgFilter = new Buffers.AveragingFilter(0);
        frameProcessor.scanConverter = avgFilter;

        ScanSettings displayConverter = new ScanSettings();
        displayConverter.setSize(true, hardwareParams.lines, hardwareParams.width);
        displayConverter.setDepth(true, hardwareParams.width);
        frameProcessor.renderer = displayConverter;

        profile.profile = frameProcessor;

        return profile;
    }
}
