/*
 * Describes a wireless probe device with two transducer slots, each carrying its own hardware
 * profile and image-processing chain. The constructor reads the code and letter from the device
 * string and builds the TRANS_A node from the fast profile and the TRANS_B node from the slow
 * profile. It stores both in probes, in that order, and only then calls buildPipeline, which reads
 * probes by index. buildPipeline joins the two transducer graphs under a unit checker in a
 * top-level NodeGraph. createSession and createStatus build new session objects on every call and
 * share no state between calls.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

class Ux2csV2Device extends BaseDevice {

    /**
     * The device string must contain enough characters after its first space. For example, "AB
     * C-123" gives spaceIndex 2, letter 'C' (index 3) and code "UXC" plus the text from index 5,
     * so "UXC123". The character at index 4 is skipped. With no space, spaceIndex is -1, so the
     * letter is index 0 and the code starts at index 2. A string that is too short throws
     * StringIndexOutOfBoundsException.
     */
    Ux2csV2Device(String deviceString) {
        int spaceIndex = deviceString.indexOf(" ");
        this.code= ("UXC" + deviceString.substring(spaceIndex + 0x3)).toUpperCase();
        this.model= "UX-2CS";
        this.letter = deviceString.charAt(spaceIndex + 0x1);
        this.name = deviceString;
        ProbeType probeType = ProbeType.PROBE_WIFI;
        // Each sub-path is the probe type, the suffix from BaseDevice and the slot name, joined
        // with dots. createTransA and createTransB keep this path on their nodes and add
        // ".DEFAULT" to it for the profile they build.
        String transASubPath = probeType + "." + this.getSuffix() + "." + ChainSlot.TRANS_A.toString();
        String transBSubPath = probeType + "." + this.getSuffix() + "." + ChainSlot.TRANS_B.toString();
        ProbeNode transANode = createTransA(transASubPath);
        ProbeNode transBNode = createTransB(transBSubPath);
        // Order matters here. buildPipeline reads index 0 as TRANS_A and index 1 as TRANS_B, so
        // the list must be filled before buildPipeline runs on the next line.
        this.probes = new ArrayList();
        probes.add(transANode);
        probes.add(transBNode);
        this.pipeline = this.buildPipeline();
    }

    @Override
    public Channel createSession(MessageCodec codec) {
        SessionContext sessionContext = new SessionContext(codec);
        sessionContext.setSettingsManager(ItemRegistry.forPipeline(this.buildPipeline()));
        ConfigHolder context = UsbResponseFactory.create();
        context.gainFunction = new GainCurve();
        sessionContext.setDataPipe(context);
        sessionContext.device = this;
        return sessionContext;
    }

    @Override
    public MessageCodec createStatus() {
        ProbeSession2 session = new ProbeSession2();
        session.attachSocket(new DefaultSocket());
        return session;
    }

    // Fixed gain offsets for sample codes 129 and 131, zero otherwise
    static class GainCurve implements GainFunction {

        @Override
        public float gainAt(int capture, int sample) {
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
        // Ids 0 and 1 are the same values as the two indices in probes, and the checker receives
        // both lists.
        List<Integer> registeredIds = new ArrayList();
        registeredIds.add(0x0);
        registeredIds.add(0x1);
        ScanItem unitChecker = new ImageUnitChecker( true, true, this.probes, registeredIds);
        TransducerResolver resolver = new TransducerResolver();
        // The resolver observes the unit checker. The next lines attach each transducer's config
        // graph to it, keyed by slot name.
        unitChecker.addObserver(resolver);
        // The casts and get calls need probes to hold at least two ProbeNode entries. Otherwise
        // get throws IndexOutOfBoundsException or the cast throws ClassCastException.
        NodeGraph transAPipeline = ((ProbeNode) this.probes.get(0x0)).config;
        NodeGraph transBPipeline = ((ProbeNode) this.probes.get(0x1)).config;
        resolver.attach(transAPipeline, ChainSlot.TRANS_A.toString());
        resolver.attach(transBPipeline, ChainSlot.TRANS_B.toString());
        ToggleSetting powerToggle = new ToggleSetting( true, true, false);
        // The top-level graph has four nodes in this order: the channel set (WiFi module name plus
        // the id taken from the device name), the power toggle, the unit checker and a labeled
        // setting.
        return NodeGraph.fromNodes(new ChannelSet( true, false,  Setting.WifiModule.WIFI_MODUAL_BM23.toString(), BaseDevice.extractId(this.name)), powerToggle, unitChecker, LabeledSetting.create( true, false));
    }

    ProbeNode createTransA(String subPath) {
        String transASubPath = subPath + "." + ProbeConfig2.ScanMode.DEFAULT.toString();
        ProbeConfig2.ScanMode.BUILD_IN_PA.toString();
        // The fast profile is built under subPath plus ".DEFAULT". The chain linker below attaches
        // that profile's graph under the DEFAULT key, so both use the same mode key.
        ProbeConfig2 transAConfig = this.buildFastProfile(transASubPath);
        NodeGraph fastProfilePipeline = transAConfig.config;
        List hwConfigs = new ArrayList();
        hwConfigs.add(transAConfig);
        // Apart from the profile builder, the only difference from createTransB is this first
        // flag, which is true here and false there.
        ScanItem chainProcessor = new ChainProcessor( true, false,  hwConfigs, false);
        ChainLinker chainLinker = new ChainLinker();
        chainLinker.attach(fastProfilePipeline, ProbeConfig2.ScanMode.DEFAULT.toString());
        chainProcessor.addObserver(chainLinker);
        NodeGraph transAPipeline = NodeGraph.fromNodes(chainProcessor);
        // The node keeps the outer subPath, without ".DEFAULT", together with the one-node chain
        // graph and the profile it wraps.
        return new ProbeNode( subPath, transAPipeline, transAConfig);
    }

    ProbeNode createTransB(String subPath) {
        // String concatenation calls toString on the enum, so this gives the same sub-path as the
        // explicit call in createTransA.
        String transBSubPath = subPath + "." + ProbeConfig2.ScanMode.DEFAULT;
        ProbeConfig2 transBConfig = this.buildSlowProfile(transBSubPath);
        NodeGraph slowProfilePipeline = transBConfig.config;
        List hwConfigs = new ArrayList();
        hwConfigs.add(transBConfig);
        ScanItem chainProcessor = new ChainProcessor( false, false,  hwConfigs, false);
        ChainLinker chainLinker = new ChainLinker();
        chainLinker.attach(slowProfilePipeline, ProbeConfig2.ScanMode.DEFAULT.toString());
        chainProcessor.addObserver(chainLinker);
        NodeGraph transBPipeline = NodeGraph.fromNodes(chainProcessor);
        return new ProbeNode( subPath, transBPipeline, transBConfig);
    }

    /**
     * Fills four settings groups (signal, channel, band, harmonic), passes them to ProfileBuilder
     * and attaches a frame processor to the built profile. The gains, levels, scales and delays
     * arrays are filled at indices 0 to 3, and the duration loop below reads the same four gains.
     */
    ProbeConfig2 buildFastProfile(String subPath) {
        BaseSettings.SignalConfig radioParams = new BaseSettings.SignalConfig();
        radioParams.startX = 100000.0f;
        radioParams.startY = GainUtil.convert(64.0f);
        radioParams.enabled = true;
        radioParams.clockMhz = 64.0f;
        radioParams.width = 128;
        radioParams.height = 512;

        radioParams.gains[0] = 10000000.0f;
        radioParams.gains[1] = 6666666.7f;
        radioParams.gains[2] = 5000000.0f;
        radioParams.gains[3] = 4000000.0f;

        radioParams.levels[0] = 502;
        radioParams.levels[1] = 502;
        radioParams.levels[2] = 502;
        radioParams.levels[3] = 502;

        radioParams.scales[0] = 40.0f;
        radioParams.scales[1] = 60.0f;
        radioParams.scales[2] = 80.0f;
        radioParams.scales[3] = 100.0f;

        radioParams.rate = 40000000.0f;

        radioParams.delays[0] = 4;
        radioParams.delays[1] = 6;
        radioParams.delays[2] = 8;
        radioParams.delays[3] = 10;

        // The fast profile builds its lookup table with 5, and the slow profile uses 4.
        radioParams.values = new LookupTableBuilder(5).build();

        BaseSettings.ChannelConfig exposureSettings = new BaseSettings.ChannelConfig();
        exposureSettings.mode = 1;
        exposureSettings.count = 2;
        exposureSettings.harmonicOffCurves[0][0] = 10.0f;
        exposureSettings.harmonicOffCurves[0][1] = 20.0f;
        exposureSettings.harmonicOffCurves[1][0] = 10.0f;
        exposureSettings.harmonicOffCurves[1][1] = 30.0f;
        exposureSettings.harmonicOffCurves[2][0] = 15.0f;
        exposureSettings.harmonicOffCurves[2][1] = 40.0f;
        exposureSettings.harmonicOffCurves[3][0] = 15.0f;
        exposureSettings.harmonicOffCurves[3][1] = 70.0f;
        exposureSettings.secondaryCount = 2;
        exposureSettings.harmonicOnCurves[0][0] = 10.0f;
        exposureSettings.harmonicOnCurves[0][1] = 20.0f;
        exposureSettings.harmonicOnCurves[1][0] = 10.0f;
        exposureSettings.harmonicOnCurves[1][1] = 25.0f;
        exposureSettings.harmonicOnCurves[2][0] = 15.0f;
        exposureSettings.harmonicOnCurves[2][1] = 30.0f;
        exposureSettings.harmonicOnCurves[3][0] = 15.0f;
        exposureSettings.harmonicOnCurves[3][1] = 40.0f;
        // selectMode 3 matches the three entries written to selectList. The slow profile pairs 1
        // with one entry. valueCount/valueList and pathCount/pathAngles follow the same pairing
        // below.
        exposureSettings.selectMode = 3;
        exposureSettings.selectList[0] = 0;
        exposureSettings.selectList[1] = 7;
        exposureSettings.selectList[2] = -7;
        exposureSettings.threshold = 6.5f;
        exposureSettings.ratio = 8.0f;

        BaseSettings.BandConfig bufferParams = new BaseSettings.BandConfig();
        bufferParams.focusStart = 1;
        bufferParams.rows = 4;
        bufferParams.points[0] = 10.0f;
        bufferParams.points[1] = 20.0f;
        bufferParams.points[2] = 30.0f;
        bufferParams.points[3] = 50.0f;
        bufferParams.offsetA = 10;
        bufferParams.scaleA = 16;
        // Integer division gives 512 / 2 = 256. The slow profile uses height / 3, which truncates
        // to 170.
        bufferParams.scaleB = radioParams.height / 2;
        bufferParams.scaleC = 16;
        bufferParams.scaleD = 64;
        bufferParams.binCount = 4;
        bufferParams.binTable[0] = 1250;
        bufferParams.binTable[1] = 1600;
        bufferParams.binTable[2] = 3200;
        bufferParams.binTable[3] = 4000;
        bufferParams.speechLevel = 5.0f;
        bufferParams.stageCount = 16;
        bufferParams.valueCount = 3;
        bufferParams.valueList[0] = 0;
        bufferParams.valueList[1] = 7;
        bufferParams.valueList[2] = -7;
        bufferParams.rowCount = 4;
        bufferParams.rowValues[0] = 10.0f;
        bufferParams.rowValues[1] = 20.0f;
        bufferParams.rowValues[2] = 30.0f;
        bufferParams.rowValues[3] = 50.0f;
        bufferParams.channelCount = 4;
        bufferParams.channelRanges[0] = 1250;
        bufferParams.channelRanges[1] = 1600;
        bufferParams.channelRanges[2] = 3200;
        bufferParams.channelRanges[3] = 4000;
        bufferParams.channelScale = 8;
        bufferParams.focusDepth = 5.0f;
        bufferParams.pathCount = 3;
        bufferParams.pathAngles[0] = 0;
        bufferParams.pathAngles[1] = 7;
        bufferParams.pathAngles[2] = -7;
        bufferParams.depthCount = 3;
        bufferParams.weights[0] = 255;
        bufferParams.weights[1] = 128;
        bufferParams.weights[2] = 64;
        bufferParams.enabled = true;
        bufferParams.compressEnabled = true;

        BaseSettings.HarmonicConfig colorSettings = new BaseSettings.HarmonicConfig();
        colorSettings.baseFreq = 256;
        colorSettings.harmonicFreq = 128;
        colorSettings.step = 32;
        colorSettings.pulseFreq = 128;
        colorSettings.powerStep = 32;

        ProfileBuilder builder = new ProfileBuilder();
        builder.signal = radioParams;
        builder.signalEnabled = true;
        builder.channel = exposureSettings;
        builder.extended = true;
        builder.band = bufferParams;
        builder.main = true;
        builder.harmonic = colorSettings;
        builder.noiseFlag = true;

        // The profile must be built before the lookup below, because that lookup reads
        // profile.config.nodesByKey.
        ProbeConfig2 profile = builder.build(subPath);

        // Switch on the compound item when the profile has one
        ScanItem compoundState = (ScanItem) profile.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());
        // Nothing happens when the profile has no COMPOUND item or the item resolves to no visible
        // state. A visible state that is not a CompoundScanItem throws ClassCastException.
        if (compoundState != null && compoundState.resolveVisible() != null) {
            ((CompoundScanItem) compoundState.resolveVisible()).setFlagAndNotify(true);
        }
        FrameProcessor frameProcessor = new ImageDataProcessor();
        ModeTable2 modeTable = new ModeTable2();
        String bMode = Setting.ScanMode.MODE_B.toString();
        // MODE_B and MODE_BM get a fixed 256 lines. The other modes use radioParams.width (128)
        // with 32.
        modeTable.addMode(bMode, radioParams.height, 256, 0);
        String bmMode = Setting.ScanMode.MODE_BM.toString();
        modeTable.addMode(bmMode, radioParams.height, 256, 0);
        String bcMode = Setting.ScanMode.MODE_BC.toString();
        modeTable.addMode(bcMode, radioParams.height, radioParams.width, 32);
        String bpMode = Setting.ScanMode.MODE_BP.toString();
        modeTable.addMode(bpMode, radioParams.height, radioParams.width, 32);
        String bdMode = Setting.ScanMode.MODE_BD.toString();
        modeTable.addMode(bdMode, radioParams.height, radioParams.width, 32);
        // modeTable is the frame processor's image source, keyed by the mode strings above.
        frameProcessor.imageSource = modeTable;

        LinkConfig linkConfig = new LinkConfig();
        // One LinkConfig instance is passed to both the spectrum and color factories.
        frameProcessor.spectrumSource = CompounderFactory.create(linkConfig);
        frameProcessor.colorSource = SignalTransformer.create(linkConfig);
        frameProcessor.pwSource = new BlockDataBuffer();
        (frameProcessor.dopplerOverlay = new FrameBuilder()).notifyChange(true, colorSettings.harmonicFreq);

        AveragingFilter scanConverter = new AveragingFilter(0);
        frameProcessor.scanConverter = scanConverter;

        MasterCompounder masterCompounder = new MasterCompounder();
        // Worked values: 7.7E5 / 10000000 = 0.077, 7.7E5 / 6666666.7 ≈ 0.1155, 7.7E5 / 5000000 =
        // 0.154 and 7.7E5 / 4000000 = 0.1925.
        float[] effectiveDuration = new float[4];
        // The bound of 4 matches the four entries set in radioParams.gains.
        for (int i = 0; i < 4; i++) {
            effectiveDuration[i] = (float) (7.7E5 / radioParams.gains[i]);
        }
        // Built with radioParams.width (128). The next processor uses colorSettings.baseFreq (256).
        MultiBandProcessor bModeProcessor = new MultiBandProcessor(radioParams.width, radioParams.height, radioParams.startX, radioParams.startY, 7.0f, effectiveDuration, 1.0f);
        MultiBandProcessor bcModeProcessor = new MultiBandProcessor(colorSettings.baseFreq, radioParams.height, radioParams.startX, radioParams.startY, 7.0f, effectiveDuration, 1.0f);
        // The 128-wide processor is the default. MODE_B and MODE_BM are registered to the 256-wide
        // one, which matches the 256 lines those modes get in modeTable. BC, BP and BD fall back
        // to the default.
        masterCompounder.registerDefault(bModeProcessor);
        masterCompounder.register(bcModeProcessor, Setting.ScanMode.MODE_B.toString());
        masterCompounder.register(bcModeProcessor, Setting.ScanMode.MODE_BM.toString());
        frameProcessor.processor = masterCompounder;

        FrameLayout displaySettings = new FrameLayout();
        // The layout uses the raw signal size, 128 lines by 512 samples, whatever the per-mode
        // line counts are.
        displaySettings.configureLines(true, radioParams.width, radioParams.height);
        displaySettings.configureSamples(true, radioParams.height);
        frameProcessor.renderer = displaySettings;

        // The processor is attached only after all of its sources, filters and renderer have been
        // set.
        profile.profile = frameProcessor;
        return profile;
    }

    /**
     * Follows the same steps as buildFastProfile, with different values. startX is 10 and startY
     * is a fixed constant, the signal is disabled, clockMhz is not set, and levels are 0x200
     * (512). There is a single select entry and a single path angle. Unlike the fast profile, it
     * does not switch on a compound item and assigns no frameProcessor.processor.
     */
    ProbeConfig2 buildSlowProfile(String subPath) {
        BaseSettings.SignalConfig hardwareParams = new BaseSettings.SignalConfig();
        hardwareParams.startX = 10.0f;
        hardwareParams.startY = 2.6354473f;
        hardwareParams.enabled = false;
        hardwareParams.width = 128;
        hardwareParams.height = 512;
        hardwareParams.gains[0] = 10000000.0f;
        hardwareParams.gains[1] = 6666666.7f;
        hardwareParams.gains[2] = 5000000.0f;
        hardwareParams.gains[3] = 4000000.0f;
        hardwareParams.levels[0] = 0x200;
        hardwareParams.levels[1] = 0x200;
        hardwareParams.levels[2] = 0x200;
        hardwareParams.levels[3] = 0x200;
        hardwareParams.scales[0] = 40.0f;
        hardwareParams.scales[1] = 60.0f;
        hardwareParams.scales[2] = 80.0f;
        hardwareParams.scales[3] = 100.0f;
        hardwareParams.rate = 40000000.0f;
        hardwareParams.delays[0] = 0x4;
        hardwareParams.delays[1] = 0x6;
        hardwareParams.delays[2] = 0x8;
        hardwareParams.delays[3] = 10;
        // The fast profile passes 5 to LookupTableBuilder, and this profile passes 4.
        hardwareParams.values = new LookupTableBuilder( 4).build();

        BaseSettings.ChannelConfig signalConfig = new BaseSettings.ChannelConfig();
        signalConfig.mode = 1;
        signalConfig.count = 2;
        signalConfig.harmonicOffCurves[0][0] = 6.0f;
        signalConfig.harmonicOffCurves[0][1] = 15.0f;
        signalConfig.harmonicOffCurves[1][0] = 12.0f;
        signalConfig.harmonicOffCurves[1][1] = 25.0f;
        signalConfig.harmonicOffCurves[2][0] = 15.0f;
        signalConfig.harmonicOffCurves[2][1] = 30.0f;
        signalConfig.harmonicOffCurves[3][0] = 20.0f;
        signalConfig.harmonicOffCurves[3][1] = 50.0f;
        signalConfig.secondaryCount = 2;
        signalConfig.harmonicOnCurves[0][0] = 6.0f;
        signalConfig.harmonicOnCurves[0][1] = 15.0f;
        signalConfig.harmonicOnCurves[1][0] = 12.0f;
        signalConfig.harmonicOnCurves[1][1] = 25.0f;
        signalConfig.harmonicOnCurves[2][0] = 15.0f;
        signalConfig.harmonicOnCurves[2][1] = 30.0f;
        signalConfig.harmonicOnCurves[3][0] = 20.0f;
        signalConfig.harmonicOnCurves[3][1] = 50.0f;
        // selectMode 1 matches the one selectList entry written next, in the same way the fast
        // profile pairs 3 with three entries.
        signalConfig.selectMode = 1;
        signalConfig.selectList[0] = 0;
        signalConfig.threshold = 6.5f;
        signalConfig.ratio = 8.0f;

        BaseSettings.BandConfig bufferParams = new BaseSettings.BandConfig();
        bufferParams.focusStart = 0;
        bufferParams.rows = 4;
        bufferParams.points[0] = 12.0f;
        bufferParams.points[1] = 20.0f;
        bufferParams.points[2] = 30.0f;
        bufferParams.points[3] = 50.0f;
        bufferParams.offsetA = 10;
        bufferParams.scaleA = 16;
        // Integer division gives 512 / 3 = 170, where the fast profile has 256.
        bufferParams.scaleB = hardwareParams.height / 3;
        bufferParams.scaleC = 16;
        bufferParams.scaleD = 64;
        bufferParams.binCount = 4;
        bufferParams.binTable[0] = 1250;
        bufferParams.binTable[1] = 2000;
        bufferParams.binTable[2] = 3200;
        bufferParams.binTable[3] = 4000;
        bufferParams.speechLevel = 8.0f;
        bufferParams.stageCount = 16;
        // valueCount 1 and pathCount 1 each cover the single entry written after them.
        bufferParams.valueCount = 1;
        bufferParams.valueList[0] = 0;
        bufferParams.rowCount = 4;
        bufferParams.rowValues[0] = 12.0f;
        bufferParams.rowValues[1] = 20.0f;
        bufferParams.rowValues[2] = 30.0f;
        bufferParams.rowValues[3] = 50.0f;
        bufferParams.channelCount = 4;
        bufferParams.channelRanges[0] = 1250;
        bufferParams.channelRanges[1] = 2000;
        bufferParams.channelRanges[2] = 3200;
        bufferParams.channelRanges[3] = 4000;
        bufferParams.channelScale = 8;
        bufferParams.focusDepth = 8.0f;
        bufferParams.pathCount = 1;
        bufferParams.pathAngles[0] = 0;
        bufferParams.depthCount = 3;
        bufferParams.weights[0] = 255;
        bufferParams.weights[1] = 128;
        bufferParams.weights[2] = 64;
        bufferParams.enabled = true;
        bufferParams.compressEnabled = true;

        BaseSettings.HarmonicConfig transformParams = new BaseSettings.HarmonicConfig();
        transformParams.baseFreq = 256;
        transformParams.harmonicFreq = 128;
        transformParams.step = 32;
        transformParams.pulseFreq = 128;
        transformParams.powerStep = 32;

        ProfileBuilder builder = new ProfileBuilder();
        builder.signal = hardwareParams;
        builder.signalEnabled = true;
        builder.channel = signalConfig;
        builder.extended = true;
        builder.band = bufferParams;
        builder.main = true;
        builder.harmonic = transformParams;
        builder.noiseFlag = true;

        ProbeConfig2 profile = builder.build(subPath);
        FrameProcessor frameProcessor = new ImageDataProcessor();
        ModeTable2 imageSource = new ModeTable2();
        // The mode layout is the same as the fast profile's: 256 lines for MODE_B and MODE_BM, and
        // the 128-line width with 32 for the other modes.
        imageSource.addMode(Setting.ScanMode.MODE_B.toString(), hardwareParams.height, 256, 0);
        imageSource.addMode(Setting.ScanMode.MODE_BM.toString(), hardwareParams.height, 256, 0);
        imageSource.addMode(Setting.ScanMode.MODE_BC.toString(), hardwareParams.height, hardwareParams.width, 32);
        imageSource.addMode(Setting.ScanMode.MODE_BP.toString(), hardwareParams.height, hardwareParams.width, 32);
        imageSource.addMode(Setting.ScanMode.MODE_BD.toString(), hardwareParams.height, hardwareParams.width, 32);
        frameProcessor.imageSource = imageSource;

        LinkConfig extractorConfig = new LinkConfig();
        // As in the fast profile, one LinkConfig feeds both the spectrum and color sources.
        frameProcessor.spectrumSource = CompounderFactory.create(extractorConfig);
        frameProcessor.colorSource = SignalTransformer.create(extractorConfig);
        frameProcessor.pwSource = new BlockDataBuffer();
        (frameProcessor.dopplerOverlay = new FrameBuilder()).notifyChange(true, transformParams.harmonicFreq);
        AveragingFilter avgFilter = new AveragingFilter(0);
        frameProcessor.scanConverter = avgFilter;

        FrameLayout displayConverter = new FrameLayout();
        // The display uses 128 lines by 512 samples, the same as the fast profile.
        displayConverter.configureLines(true, hardwareParams.width, hardwareParams.height);
        displayConverter.configureSamples(true, hardwareParams.height);
        frameProcessor.renderer = displayConverter;

        // The profile carries its frame processor only after every field above has been set.
        profile.profile = frameProcessor;

        return profile;
    }
}
