/*
 * Defines a USB probe device with one transport and one scan configuration. The constructor parses
 * the device name and fills this.probes through createTransport, which calls buildConfig. It then
 * calls buildPipeline, which reads this.probes.get(0), so the probe list must already be filled.
 * buildConfig fills the signal, channel, band and harmonic setting blocks, builds a named
 * ProbeConfig2, and attaches a FrameProcessor with a per-mode table and a compounder.
 * createSession wraps a codec in an UltrasoundDevice with a new pipeline registry and GainCurve.
 */
package app.probe;

import java.util.ArrayList;

class WhpProbe extends BaseDevice {

    /**
     * Passes every call unchanged to FrameEncoder.buildFrame; buildConfig installs it as the
     * doppler overlay stage.
     */
    static class FrameHandler extends FrameEncoder {
        FrameHandler() {
        }

        @Override
        byte[] buildFrame(UltrasoundDevice ultrasoundDevice, int i) {
            return super.buildFrame(ultrasoundDevice, i);
        }
    }

    /**
     * Returns 7 for code 129, -7 for code 131 and 0 for any other code. The mode is ignored,
     * unlike WxpProbe.ModeGainCurve.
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

    /**
     * The character right after the first space becomes letter, and the text from three characters
     * past the space becomes the code suffix. For "Probe L-45", indexOf is 5, so the code is
     * "WHP45" and the letter is 'L'. A name that is too short after the space throws
     * StringIndexOutOfBoundsException.
     */
    WhpProbe(String deviceName) {
        int indexOf = deviceName.indexOf(" ");
        this.code = ("WHP" + deviceName.substring(indexOf + 3)).toUpperCase();
        this.model = "SH-2S";
        this.letter = deviceName.charAt(indexOf + 1);
        this.name = deviceName;
        // The transport name joins the probe type, getSuffix() and the default chain slot with
        // dots. createTransport then appends the scan mode to it.
        ProbeNode createTransport = createTransport(BaseDevice.ProbeType.PROBE_USB.toString() + "." + getSuffix() + "." + ChainSlot.TRANS_DEFAULT.toString());
        ArrayList arrayList = new ArrayList();
        // this.probes must be set before buildPipeline runs, because buildPipeline reads its first
        // element.
        this.probes = arrayList;
        arrayList.add(createTransport);
        this.pipeline = buildPipeline();
    }

    @Override
    public Channel createSession(MessageCodec messageCodec) {
        UltrasoundDevice ultrasoundDevice = new UltrasoundDevice(messageCodec);
        // Each session gets a newly built top-level graph instead of this.pipeline, though that
        // graph wraps the same this.probes list.
        ultrasoundDevice.setSettingsManager(ItemRegistry.forPipeline(buildPipeline()));
        ConfigHolder create = UsbResponseFactory.create();
        // The gain function is set on the holder before it is handed to the device.
        create.gainFunction = new GainCurve();
        ultrasoundDevice.setDataPipe(create);
        ultrasoundDevice.device = this;
        return ultrasoundDevice;
    }

    @Override
    protected MessageCodec createStatus() {
        ProbeSession2 probeSession = new ProbeSession2();
        probeSession.attachSocket(new ModeTable());
        return probeSession;
    }

    /**
     * The ChainCollector observes the sequence and is attached to the first probe's config graph
     * under the TRANS_DEFAULT slot, the same slot name the constructor uses for that transport.
     * The returned graph holds the channel set, the toggle and the sequence.
     */
    public NodeGraph buildPipeline() {
        ScanItem controlledSequence = new ControlledSequence(false, false, this.probes, 0);
        ChainCollector chainCollector = new ChainCollector();
        controlledSequence.addObserver(chainCollector);
        chainCollector.attach(((ProbeNode) this.probes.get(0)).config, ChainSlot.TRANS_DEFAULT.toString());
        ToggleSetting toggleSetting = new ToggleSetting(true, true, false);
        return NodeGraph.fromNodes(new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(), BaseDevice.extractId(this.name)), toggleSetting, controlledSequence);
    }

    /**
     * Builds one config named name plus ".DEFAULT" and wraps it in a single-entry ChainProcessor.
     * A ChainLinker keyed by the DEFAULT mode name observes that processor.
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
        chainLinker.attach(nodeGraph, ProbeConfig2.ScanMode.DEFAULT.toString());
        chainProcessor.addObserver(chainLinker);
        // The ProbeNode keeps the plain transport name, the processor graph and the config.
        return new ProbeNode(name, NodeGraph.fromNodes(chainProcessor), buildConfig);
    }

    /**
     * Fills the four setting blocks, builds a named config from them, then attaches a
     * FrameProcessor. Each four-entry array is indexed in parallel, so entry i of gains, levels,
     * scales and delays belong together.
     */
    ProbeConfig2 buildConfig(String name) {
        BaseSettings.SignalConfig radioParams = new BaseSettings.SignalConfig();
        radioParams.startX = 100000.0f;
        radioParams.startY = GainUtil.convert(19.2f);
        radioParams.enabled = true;
        radioParams.clockMhz = 19.2f;
        radioParams.width = 128;
        radioParams.height = 512;
        // Each gains entry equals rate divided by the matching delays entry: 8.0E7 divided by 2,
        // 4, 6 and 8 gives 4.0E7, 2.0E7, 1.3333333E7 and 1.0E7. A changed delay or rate leaves
        // these values inconsistent unless they are recomputed.
        radioParams.gains[0] = 4.0E7f;
        radioParams.gains[1] = 2.0E7f;
        radioParams.gains[2] = 1.3333333E7f;
        radioParams.gains[3] = 1.0E7f;
        radioParams.levels[0] = 502;
        radioParams.levels[1] = 502;
        radioParams.levels[2] = 502;
        radioParams.levels[3] = 502;
        radioParams.scales[0] = 10.0f;
        radioParams.scales[1] = 20.0f;
        radioParams.scales[2] = 30.0f;
        radioParams.scales[3] = 40.0f;
        radioParams.rate = 8.0E7f;
        radioParams.delays[0] = 2;
        radioParams.delays[1] = 4;
        radioParams.delays[2] = 6;
        radioParams.delays[3] = 8;
        radioParams.values = new LookupTableBuilder(5).build();
        BaseSettings.ChannelConfig exposureSettings = new BaseSettings.ChannelConfig();
        exposureSettings.mode = 0;
        exposureSettings.count = 1;
        exposureSettings.harmonicOffCurves[0][0] = 3.0f;
        exposureSettings.harmonicOffCurves[1][0] = 6.0f;
        exposureSettings.harmonicOffCurves[2][0] = 12.0f;
        exposureSettings.harmonicOffCurves[3][0] = 20.0f;
        exposureSettings.secondaryCount = 1;
        exposureSettings.harmonicOnCurves[0][0] = 3.0f;
        exposureSettings.harmonicOnCurves[1][0] = 6.0f;
        exposureSettings.harmonicOnCurves[2][0] = 12.0f;
        exposureSettings.harmonicOnCurves[3][0] = 20.0f;
        exposureSettings.threshold = 16.0f;
        exposureSettings.ratio = 20.0f;
        // selectMode 3 goes with three selectList entries, 0, 7 and -7.
        exposureSettings.selectMode = 3;
        exposureSettings.selectList[0] = 0;
        exposureSettings.selectList[1] = 7;
        exposureSettings.selectList[2] = -7;
        BaseSettings.BandConfig bufferParams = new BaseSettings.BandConfig();
        bufferParams.focusStart = 0;
        bufferParams.rows = 4;
        bufferParams.points[0] = 3.0f;
        bufferParams.points[1] = 6.0f;
        bufferParams.points[2] = 12.0f;
        bufferParams.points[3] = 20.0f;
        bufferParams.offsetA = 10;
        bufferParams.scaleA = 16;
        // Half the signal height, so 512 / 2 gives 256.
        bufferParams.scaleB = radioParams.height / 2;
        bufferParams.scaleC = 16;
        bufferParams.scaleD = 64;
        bufferParams.binCount = 4;
        bufferParams.binTable[0] = 1000;
        bufferParams.binTable[1] = 1600;
        bufferParams.binTable[2] = 2500;
        bufferParams.binTable[3] = 4000;
        bufferParams.speechLevel = 10.0f;
        bufferParams.stageCount = 16;
        // valueCount 5 matches the five valueList entries, and pathCount further down matches the
        // same five pathAngles.
        bufferParams.valueCount = 5;
        bufferParams.valueList[0] = 0;
        bufferParams.valueList[1] = 7;
        bufferParams.valueList[2] = 12;
        bufferParams.valueList[3] = -7;
        bufferParams.valueList[4] = -12;
        bufferParams.rowCount = 4;
        bufferParams.rowValues[0] = 3.0f;
        bufferParams.rowValues[1] = 6.0f;
        bufferParams.rowValues[2] = 12.0f;
        bufferParams.rowValues[3] = 20.0f;
        // channelCount 8 covers all eight channelRanges entries.
        bufferParams.channelCount = 8;
        bufferParams.channelRanges[0] = 1250;
        bufferParams.channelRanges[1] = 2000;
        bufferParams.channelRanges[2] = 3200;
        bufferParams.channelRanges[3] = 4000;
        bufferParams.channelRanges[4] = 2500;
        bufferParams.channelRanges[5] = 4000;
        bufferParams.channelRanges[6] = 6400;
        bufferParams.channelRanges[7] = 8000;
        bufferParams.channelScale = 8;
        bufferParams.focusDepth = 10.0f;
        bufferParams.pathCount = 5;
        bufferParams.pathAngles[0] = 0;
        bufferParams.pathAngles[1] = 7;
        bufferParams.pathAngles[2] = 12;
        bufferParams.pathAngles[3] = -7;
        bufferParams.pathAngles[4] = -12;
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
        ProfileBuilder profileBuilder = new ProfileBuilder();
        profileBuilder.signal = radioParams;
        profileBuilder.signalEnabled = true;
        profileBuilder.channel = exposureSettings;
        profileBuilder.extended = true;
        profileBuilder.band = bufferParams;
        profileBuilder.main = true;
        profileBuilder.harmonic = colorSettings;
        profileBuilder.noiseFlag = true;
        ProbeConfig2 buildNamed = profileBuilder.build(name);
        // The compound item is looked up by key after the build. Both the item and its
        // resolveVisible result may be null, and the cast assumes the visible item is a
        // CompoundScanItem.
        ScanItem scanItem = (ScanItem) buildNamed.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());
        if (scanItem != null && scanItem.resolveVisible() != null) {
            ((CompoundScanItem) scanItem.resolveVisible()).setFlagAndNotify(true);
        }
        FrameProcessor frameProcessor = new FrameProcessor();
        ModeTable2 modeTable = new ModeTable2();
        // The B and BM modes get 256 lines with a last argument of 0; BC, BP and BD use the signal
        // width of 128 with 32.
        modeTable.addMode(Setting.ScanMode.MODE_B.toString(), radioParams.height, 256, 0);
        modeTable.addMode(Setting.ScanMode.MODE_BM.toString(), radioParams.height, 256, 0);
        modeTable.addMode(Setting.ScanMode.MODE_BC.toString(), radioParams.height, radioParams.width, 32);
        modeTable.addMode(Setting.ScanMode.MODE_BP.toString(), radioParams.height, radioParams.width, 32);
        modeTable.addMode(Setting.ScanMode.MODE_BD.toString(), radioParams.height, radioParams.width, 32);
        frameProcessor.imageSource = modeTable;
        LinkConfig linkConfig = new LinkConfig();
        linkConfig.lanes = 2;
        linkConfig.channels = 2;
        // The link is configured and then disabled, as in WxpProbe's default and slow-named
        // configs.
        linkConfig.configure(false, -1);
        linkConfig.enabled = false;
        // The spectrum and color stages share this one LinkConfig instance.
        frameProcessor.spectrumSource = CompounderFactory.create(linkConfig);
        frameProcessor.colorSource = SignalTransformer.create(linkConfig);
        frameProcessor.pwSource = new BlockDataBuffer();
        frameProcessor.dopplerOverlay = new FrameHandler();
        frameProcessor.scanConverter = new AveragingFilter(1);
        MasterCompounder masterCompounder = new MasterCompounder();
        float[] sampleRatios = new float[4];
        for (int i = 0; i < 4; i++) {
            // The ratio is computed in double and then narrowed. For example, 770000 / 4.0E7 gives
            // 0.01925 and 770000 / 1.0E7 gives 0.077.
            sampleRatios[i] = (float) (770000.0d / radioParams.gains[i]);
        }
        // Built with the signal width of 128; masterCompounder uses it for every mode that is not
        // registered by name.
        MultiBandProcessor defaultProcessor = new MultiBandProcessor(radioParams.width, radioParams.height, radioParams.startX, radioParams.startY, 7.0f, sampleRatios, 0.4f);
        // Uses colorSettings.baseFreq (256), matching the 256 lines given to the B and BM modes
        // it is registered for. Every other mode falls back to the 128-line default processor.
        MultiBandProcessor bModeProcessor = new MultiBandProcessor(colorSettings.baseFreq, radioParams.height, radioParams.startX, radioParams.startY, 7.0f, sampleRatios, 0.4f);
        // B and BM are registered to the same bModeProcessor instance, so they share its state.
        masterCompounder.registerDefault(defaultProcessor);
        masterCompounder.register(bModeProcessor, Setting.ScanMode.MODE_B.toString());
        masterCompounder.register(bModeProcessor, Setting.ScanMode.MODE_BM.toString());
        frameProcessor.processor = masterCompounder;
        // The processor chain is attached to the built config before it is returned, so the caller
        // receives a complete profile.
        buildNamed.profile = frameProcessor;
        return buildNamed;
    }
}
