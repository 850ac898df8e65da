package app.probe;

import java.util.ArrayList;

class WhpProbe extends BaseDevice {

    static class FrameHandler extends FrameEncoder {
        FrameHandler() {
        }

        @Override
        byte[] buildFrame(UltrasoundDevice ultrasoundDevice, int i) {
            return super.buildFrame(ultrasoundDevice, i);
        }
    }

    /**
     * Gain offsets depend on the message code only. Mode is ignored, whereas the WXP curve applies
     * them in mode 1 alone.
     */
    static class GainCurve implements GainFunction {
        GainCurve() {
        }

        @Override
        public float gainAt(int mode, int code) {
            if (code == 129) {
                return 7.0f;
            }
            return code == 131 ? -7.0f : 0.0f;
        }
    }

    WhpProbe(String deviceName) {
        // deviceName needs a space followed by at least two characters. For "Dev A-123", indexOf
        // is 3, typeChar is 'A' and code becomes "WHP123". Without a space, indexOf is -1 and code
        // takes everything from index 2.
        int indexOf = deviceName.indexOf(" ");
        this.code = ("WHP" + deviceName.substring(indexOf + 3)).toUpperCase();
        this.model = "SH-2S";
        this.typeChar = deviceName.charAt(indexOf + 1);
        this.fullName = deviceName;
        ProbeNode createTransport = createTransport(BaseDevice.ProbeType.PROBE_USB.toString() + "." + getSuffix() + "." + ChainSlot.TRANS_DEFAULT.toString());
        // probes must be filled before buildPipeline runs, because buildPipeline reads
        // probes.get(0).
        ArrayList arrayList = new ArrayList();
        this.probes = arrayList;
        arrayList.add(createTransport);
        this.pipeline = buildPipeline();
    }

    @Override
    public Channel createSession(MessageCodec messageCodec) {
        UltrasoundDevice ultrasoundDevice = new UltrasoundDevice(messageCodec);
        // Each session gets its own freshly built pipeline rather than the one stored by the
        // constructor.
        ultrasoundDevice.setSettingsManager(ItemRegistry.forPipeline(buildPipeline()));
        ConfigHolder create = ResponseFactory.create();
        create.gainFunction = new GainCurve();
        ultrasoundDevice.setDataPipe(create);
        ultrasoundDevice.owner = this;
        return ultrasoundDevice;
    }

    @Override
    protected MessageCodec createConfig() {
        ProbeSession2 probeSession = new ProbeSession2();
        probeSession.attachSocket(new ModeTable());
        return probeSession;
    }

    /**
     * Needs probes to hold at least one transport. Only index 0 is collected, under the
     * TRANS_DEFAULT chain kind.
     */
    public NodeGraph buildPipeline() {
        ScanItem controlledSequence = new ControlledSequence(false, false, this.probes, 0);
        ChainCollector chainCollector = new ChainCollector();
        controlledSequence.addObserver(chainCollector);
        chainCollector.collect(((ProbeNode) this.probes.get(0)).graph, ChainSlot.TRANS_DEFAULT.toString());
        ToggleSetting toggleSetting = new ToggleSetting(true, true, false);
        return NodeGraph.create(new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(), BaseDevice.resolveAddress(this.fullName)), toggleSetting, controlledSequence);
    }

    /**
     * Builds a transport with a single DEFAULT-scan profile, linked under the DEFAULT role.
     */
    ProbeNode createTransport(String name) {
        String defaultName = name + "." + ProbeConfig2.ScanMode.DEFAULT.toString();
        ProbeConfig2.ScanMode.BUILD_IN_PA.toString();
        ProbeConfig2 buildConfig = buildConfig(defaultName);
        NodeGraph nodeGraph = buildConfig.config;
        ArrayList arrayList = new ArrayList();
        arrayList.add(buildConfig);
        ChainProcessor chainProcessor = new ChainProcessor(true, false, arrayList, false);
        ChainLinker chainLinker = new ChainLinker();
        chainLinker.link(nodeGraph, ProbeConfig2.ScanMode.DEFAULT.toString());
        chainProcessor.addObserver(chainLinker);
        return new ProbeNode(name, NodeGraph.create(chainProcessor), buildConfig);
    }

    ProbeConfig2 buildConfig(String name) {
        ImageConfig.RadioParams radioParams = new ImageConfig.RadioParams();
        radioParams.radius = 100000.0f;
        // span is derived from the same 19.2 as width, so change both together.
        radioParams.span = GainUtil.convert(19.2f);
        radioParams.linear = true;
        radioParams.width = 19.2f;
        radioParams.lineCount = 128;
        radioParams.sampleCount = 512;
        // Each sample rate is clockRate divided by the matching divider: 8e7/2 = 4e7, 8e7/4 = 2e7,
        // 8e7/6 ≈ 1.333e7, 8e7/8 = 1e7. Keep the two tables in step.
        radioParams.sampleRates[0] = 4.0E7f;
        radioParams.sampleRates[1] = 2.0E7f;
        radioParams.sampleRates[2] = 1.3333333E7f;
        radioParams.sampleRates[3] = 1.0E7f;
        radioParams.depthSamples[0] = 502;
        radioParams.depthSamples[1] = 502;
        radioParams.depthSamples[2] = 502;
        radioParams.depthSamples[3] = 502;
        radioParams.depths[0] = 10.0f;
        radioParams.depths[1] = 20.0f;
        radioParams.depths[2] = 30.0f;
        radioParams.depths[3] = 40.0f;
        radioParams.clockRate = 8.0E7f;
        radioParams.clockDividers[0] = 2;
        radioParams.clockDividers[1] = 4;
        radioParams.clockDividers[2] = 6;
        radioParams.clockDividers[3] = 8;
        radioParams.lookupTable = new LookupTableBuilder(5).build();
        ImageConfig.ExposureSettings exposureSettings = new ImageConfig.ExposureSettings();
        exposureSettings.mode = 0;
        exposureSettings.primaryCount = 1;
        exposureSettings.primaryLevels[0][0] = 3.0f;
        exposureSettings.primaryLevels[1][0] = 6.0f;
        exposureSettings.primaryLevels[2][0] = 12.0f;
        exposureSettings.primaryLevels[3][0] = 20.0f;
        exposureSettings.secondaryCount = 1;
        exposureSettings.secondaryLevels[0][0] = 3.0f;
        exposureSettings.secondaryLevels[1][0] = 6.0f;
        exposureSettings.secondaryLevels[2][0] = 12.0f;
        exposureSettings.secondaryLevels[3][0] = 20.0f;
        exposureSettings.lowLimit = 16.0f;
        exposureSettings.highLimit = 20.0f;
        // steerCount must match the number of angles filled in below.
        exposureSettings.steerCount = 3;
        exposureSettings.steerAngles[0] = 0;
        exposureSettings.steerAngles[1] = 7;
        exposureSettings.steerAngles[2] = -7;
        ImageConfig.BufferParams bufferParams = new ImageConfig.BufferParams();
        bufferParams.colorMode = 0;
        bufferParams.colorLevelCount = 4;
        bufferParams.colorLevels[0] = 3.0f;
        bufferParams.colorLevels[1] = 6.0f;
        bufferParams.colorLevels[2] = 12.0f;
        bufferParams.colorLevels[3] = 20.0f;
        bufferParams.colorEnsemble = 10;
        bufferParams.colorLineStep = 16;
        // Half of sampleCount: 512 / 2 = 256.
        bufferParams.colorSampleCount = radioParams.sampleCount / 2;
        bufferParams.colorLineCount = 16;
        bufferParams.colorPacketSize = 64;
        bufferParams.colorPrfCount = 4;
        bufferParams.colorPrfs[0] = 1000;
        bufferParams.colorPrfs[1] = 1600;
        bufferParams.colorPrfs[2] = 2500;
        bufferParams.colorPrfs[3] = 4000;
        bufferParams.colorWallFilter = 10.0f;
        bufferParams.colorGateSize = 16;
        // Five angles are filled below, so the count and the entries stay equal. The Doppler steer
        // list follows the same rule.
        bufferParams.colorSteerCount = 5;
        bufferParams.colorSteerAngles[0] = 0;
        bufferParams.colorSteerAngles[1] = 7;
        bufferParams.colorSteerAngles[2] = 12;
        bufferParams.colorSteerAngles[3] = -7;
        bufferParams.colorSteerAngles[4] = -12;
        bufferParams.dopplerLevelCount = 4;
        bufferParams.dopplerLevels[0] = 3.0f;
        bufferParams.dopplerLevels[1] = 6.0f;
        bufferParams.dopplerLevels[2] = 12.0f;
        bufferParams.dopplerLevels[3] = 20.0f;
        // Eight PRFs are filled below, at indices 0 to 7.
        bufferParams.dopplerPrfCount = 8;
        bufferParams.dopplerPrfs[0] = 1250;
        bufferParams.dopplerPrfs[1] = 2000;
        bufferParams.dopplerPrfs[2] = 3200;
        bufferParams.dopplerPrfs[3] = 4000;
        bufferParams.dopplerPrfs[4] = 2500;
        bufferParams.dopplerPrfs[5] = 4000;
        bufferParams.dopplerPrfs[6] = 6400;
        bufferParams.dopplerPrfs[7] = 8000;
        bufferParams.dopplerGateSize = 8;
        bufferParams.dopplerWallFilter = 10.0f;
        bufferParams.dopplerSteerCount = 5;
        bufferParams.dopplerSteerAngles[0] = 0;
        bufferParams.dopplerSteerAngles[1] = 7;
        bufferParams.dopplerSteerAngles[2] = 12;
        bufferParams.dopplerSteerAngles[3] = -7;
        bufferParams.dopplerSteerAngles[4] = -12;
        bufferParams.intensityLevelCount = 3;
        bufferParams.intensityLevels[0] = 255;
        bufferParams.intensityLevels[1] = 128;
        bufferParams.intensityLevels[2] = 64;
        bufferParams.colorSupported = true;
        bufferParams.dopplerSupported = true;
        ImageConfig.ColorSettings colorSettings = new ImageConfig.ColorSettings();
        colorSettings.lineCount = 256;
        colorSettings.colorLineCount = 128;
        colorSettings.colorSampleCount = 32;
        colorSettings.dopplerLineCount = 128;
        colorSettings.dopplerSampleCount = 32;
        ProfileBuilder profileBuilder = new ProfileBuilder();
        profileBuilder.radio = radioParams;
        profileBuilder.radioEnabled = true;
        profileBuilder.exposure = exposureSettings;
        profileBuilder.exposureEnabled = true;
        profileBuilder.buffer = bufferParams;
        profileBuilder.bufferEnabled = true;
        profileBuilder.color = colorSettings;
        profileBuilder.colorEnabled = true;
        ProbeConfig2 buildNamed = profileBuilder.buildNamed(name);
        // The compound item may be absent from this profile or resolve to nothing visible. Both
        // cases are skipped.
        ScanItem scanItem = (ScanItem) buildNamed.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());
        if (scanItem != null && scanItem.resolveVisible() != null) {
            ((CompoundScanItem) scanItem.resolveVisible()).setFlagAndNotify(true);
        }
        FrameProcessor frameProcessor = new BeamformerFrontEnd2();
        ModeTable2 modeTable = new ModeTable2();
        // B and BM use 256 lines and 0 as the last argument. The other modes use lineCount (128)
        // and 32.
        modeTable.addMode(Setting.ScanMode.MODE_B.toString(), radioParams.sampleCount, 256, 0);
        modeTable.addMode(Setting.ScanMode.MODE_BM.toString(), radioParams.sampleCount, 256, 0);
        modeTable.addMode(Setting.ScanMode.MODE_BC.toString(), radioParams.sampleCount, radioParams.lineCount, 32);
        modeTable.addMode(Setting.ScanMode.MODE_BP.toString(), radioParams.sampleCount, radioParams.lineCount, 32);
        modeTable.addMode(Setting.ScanMode.MODE_BD.toString(), radioParams.sampleCount, radioParams.lineCount, 32);
        frameProcessor.imageSource = modeTable;
        LinkConfig linkConfig = new LinkConfig();
        linkConfig.links = 2;
        linkConfig.streams = 2;
        linkConfig.configure(false, -1);
        // Set after configure, so active ends false whatever configure wrote.
        linkConfig.active = false;
        // The spectrum and color sources share this one LinkConfig instance.
        frameProcessor.spectrumSource = CompounderFactory.create(linkConfig);
        frameProcessor.colorSource = SignalTransformer.create(linkConfig);
        frameProcessor.pwSource = new BlockDataBuffer();
        frameProcessor.dopplerOverlay = new FrameHandler();
        frameProcessor.scanConverter = new Buffers.AveragingFilter(1);
        MasterCompounder masterCompounder = new MasterCompounder();
        float[] sampleRatios = new float[4];
        // The sample rates above must already be set: 770000 / 4e7 = 0.01925 and 770000 / 1e7 =
        // 0.077.
        for (int i = 0; i < 4; i++) {
            sampleRatios[i] = (float) (770000.0d / radioParams.sampleRates[i]);
        }
        MultiBandProcessor defaultProcessor = new MultiBandProcessor(radioParams.lineCount, radioParams.sampleCount, radioParams.radius, radioParams.span, 7.0f, sampleRatios, 0.4f);
        // Uses colorSettings.lineCount (256), matching the 256 lines given to the B and BM modes
        // it is registered for. Every other mode falls back to the 128-line default processor.
        MultiBandProcessor bModeProcessor = new MultiBandProcessor(colorSettings.lineCount, radioParams.sampleCount, radioParams.radius, radioParams.span, 7.0f, sampleRatios, 0.4f);
        masterCompounder.registerDefault(defaultProcessor);
        masterCompounder.register(bModeProcessor, Setting.ScanMode.MODE_B.toString());
        masterCompounder.register(bModeProcessor, Setting.ScanMode.MODE_BM.toString());
        frameProcessor.processor = masterCompounder;
        buildNamed.profile = frameProcessor;
        return buildNamed;
    }
}
