/*
 * Describes a wireless probe device whose name string yields its code and letter, with one probe
 * and a settings pipeline built at construction. createSession gives each session an
 * UltrasoundDevice with a pipeline built afresh, a profile from ProfileFactory and a
 * GainOffsetCurve. createProbe and buildSettings assemble the probe. buildSettings fills fixed
 * signal, channel, band and harmonic parameters into a ProfileBuilder, builds the probe
 * configuration, sets its compound flag and attaches a FrameProcessor with a per-mode table and
 * compounders. The constructor must set probes before buildPipeline runs, since buildPipeline
 * reads the first probe.
 */
package app.probe;

import java.util.ArrayList;

class WifiProbeDevice4 extends BaseDevice {

    /**
     * The name's first space splits it: the letter is the character after it and the code is WHP
     * plus the rest from three characters past it, upper-cased. For a name such as "AB C-x12" the
     * letter is C and the code is WHPX12. With no space, indexOf gives -1, so the letter is the
     * first character and the code uses the name from its third character.
     */
    WifiProbeDevice4(String str) {
        int separator = str.indexOf(" ");
        this.code = ("WHP" + str.substring(separator + 3)).toUpperCase();
        this.model = "SH-2S";
        this.letter = str.charAt(separator + 1);
        this.name = str;
        // createProbe runs before probes is assigned; the list then holds exactly this one probe.
        ProbeNode probeNode = createProbe(BaseDevice.ProbeType.PROBE_WIFI.toString() + "." + getSuffix() + "." + ChainSlot.TRANS_DEFAULT.toString());
        ArrayList arrayList = new ArrayList();
        this.probes = arrayList;
        arrayList.add(probeNode);
        // Must follow the probes assignment, because buildPipeline reads this.probes.get(0).
        this.pipeline = buildPipeline();
    }

    /**
     * Each call builds a new pipeline for the session's settings registry instead of reusing
     * this.pipeline, and links the device back to this object.
     */
    @Override
    public Channel createSession(MessageCodec messageCodec) {
        UltrasoundDevice ultrasoundDevice = new UltrasoundDevice(messageCodec);
        ultrasoundDevice.setSettingsManager(ItemRegistry.forPipeline(buildPipeline()));
        ConfigHolder configHolder = ProfileFactory.create();
        configHolder.gainFunction = new GainOffsetCurve();
        ultrasoundDevice.setDataPipe(configHolder);
        ultrasoundDevice.device = this;
        return ultrasoundDevice;
    }

    @Override
    protected MessageCodec createStatus() {
        return new CodecDefault();
    }

    /**
     * The transducer selector is built over this.probes with a ChainCollector observing it,
     * attached to the first probe's configuration under the default slot. The graph holds a
     * channel set tagged with the Wi-Fi module and the id extracted from the name, the live switch
     * and the selector.
     */
    public NodeGraph buildPipeline() {
        ScanItem element = new BeamformerFrontEnd(false, false, this.probes, 0);
        ChainCollector chainCollector = new ChainCollector();
        element.addObserver(chainCollector);
        ProbeNode probeNode = (ProbeNode) this.probes.get(0);
        chainCollector.attach(probeNode.config, ChainSlot.TRANS_DEFAULT.toString());
        LiveSwitch liveSwitch = new LiveSwitch(true, true, false);
        return NodeGraph.fromNodes(new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(), BaseDevice.extractId(this.name)), liveSwitch, element);
    }

    /**
     * Settings are built under the key str plus the DEFAULT mode suffix; a single-entry
     * ChainProcessor wraps that configuration, and a ChainLinker attached to its graph observes
     * it.
     */
    ProbeNode createProbe(String str) {
        ProbeConfig2 config = buildSettings(str + "." + ProbeConfig2.ScanMode.DEFAULT.toString());
        NodeGraph nodeGraph = config.config;
        ArrayList arrayList = new ArrayList();
        arrayList.add(config);
        ScanItem beamformer = new ChainProcessor(false, false, arrayList, false);
        ChainLinker chainLinker = new ChainLinker();
        chainLinker.attach(nodeGraph, ProbeConfig2.ScanMode.DEFAULT.toString());
        beamformer.addObserver(chainLinker);
        return new ProbeNode(str, NodeGraph.fromNodes(beamformer), config);
    }

    /**
     * Signal height 512 sets both bandConfig.scaleB (256) and the row count of every mode in the
     * table below.
     */
    ProbeConfig2 buildSettings(String str) {
        BaseSettings.SignalConfig signalConfig = new BaseSettings.SignalConfig();
        signalConfig.startX = 100000.0f;
        signalConfig.startY = GainUtil.convert(19.2f);
        signalConfig.enabled = true;
        signalConfig.clockMhz = 19.2f;
        signalConfig.width = 128;
        signalConfig.height = 512;
        signalConfig.gains[0] = 40000000.0f;
        signalConfig.gains[1] = 20000000.0f;
        signalConfig.gains[2] = 13333333.0f;
        signalConfig.gains[3] = 10000000.0f;
        signalConfig.levels[0] = 502;
        signalConfig.levels[1] = 502;
        signalConfig.levels[2] = 502;
        signalConfig.levels[3] = 502;
        signalConfig.scales[0] = 10.0f;
        signalConfig.scales[1] = 20.0f;
        signalConfig.scales[2] = 30.0f;
        signalConfig.scales[3] = 40.0f;
        signalConfig.rate = 80000000.0f;
        signalConfig.delays[0] = 2;
        signalConfig.delays[1] = 4;
        signalConfig.delays[2] = 6;
        signalConfig.delays[3] = 8;
        signalConfig.values = new LookupTableBuilder(5).build();
        BaseSettings.ChannelConfig channelConfig = new BaseSettings.ChannelConfig();
        channelConfig.mode = 0;
        channelConfig.count = 1;
        channelConfig.harmonicOffCurves[0][0] = 3.0f;
        channelConfig.harmonicOffCurves[1][0] = 6.0f;
        channelConfig.harmonicOffCurves[2][0] = 12.0f;
        channelConfig.harmonicOffCurves[3][0] = 20.0f;
        channelConfig.secondaryCount = 1;
        channelConfig.harmonicOnCurves[0][0] = 3.0f;
        channelConfig.harmonicOnCurves[1][0] = 6.0f;
        channelConfig.harmonicOnCurves[2][0] = 12.0f;
        channelConfig.harmonicOnCurves[3][0] = 20.0f;
        channelConfig.threshold = 16.0f;
        channelConfig.ratio = 20.0f;
        channelConfig.selectMode = 3;
        channelConfig.selectList[0] = 0;
        channelConfig.selectList[1] = 7;
        channelConfig.selectList[2] = -7;
        BaseSettings.BandConfig bandConfig = new BaseSettings.BandConfig();
        bandConfig.focusStart = 0;
        bandConfig.rows = 4;
        bandConfig.points[0] = 3.0f;
        bandConfig.points[1] = 6.0f;
        bandConfig.points[2] = 12.0f;
        bandConfig.points[3] = 20.0f;
        bandConfig.offsetA = 10;
        bandConfig.scaleA = 16;
        bandConfig.scaleB = signalConfig.height / 2;
        bandConfig.scaleC = 16;
        bandConfig.scaleD = 64;
        bandConfig.binCount = 4;
        bandConfig.binTable[0] = 1000;
        bandConfig.binTable[1] = 1600;
        bandConfig.binTable[2] = 2500;
        bandConfig.binTable[3] = 4000;
        bandConfig.speechLevel = 10.0f;
        bandConfig.stageCount = 16;
        bandConfig.valueCount = 5;
        bandConfig.valueList[0] = 0;
        bandConfig.valueList[1] = 7;
        bandConfig.valueList[2] = 12;
        bandConfig.valueList[3] = -7;
        bandConfig.valueList[4] = -12;
        bandConfig.rowCount = 4;
        bandConfig.rowValues[0] = 3.0f;
        bandConfig.rowValues[1] = 6.0f;
        bandConfig.rowValues[2] = 12.0f;
        bandConfig.rowValues[3] = 20.0f;
        bandConfig.channelCount = 8;
        bandConfig.channelRanges[0] = 1250;
        bandConfig.channelRanges[1] = 2000;
        bandConfig.channelRanges[2] = 3200;
        bandConfig.channelRanges[3] = 4000;
        bandConfig.channelRanges[4] = 2500;
        bandConfig.channelRanges[5] = 4000;
        bandConfig.channelRanges[6] = 6400;
        bandConfig.channelRanges[7] = 8000;
        bandConfig.channelScale = 8;
        bandConfig.focusDepth = 10.0f;
        bandConfig.pathCount = 5;
        bandConfig.pathAngles[0] = 0;
        bandConfig.pathAngles[1] = 7;
        bandConfig.pathAngles[2] = 12;
        bandConfig.pathAngles[3] = -7;
        bandConfig.pathAngles[4] = -12;
        bandConfig.depthCount = 3;
        bandConfig.weights[0] = 255;
        bandConfig.weights[1] = 128;
        bandConfig.weights[2] = 64;
        bandConfig.enabled = true;
        bandConfig.compressEnabled = true;
        BaseSettings.HarmonicConfig harmonicConfig = new BaseSettings.HarmonicConfig();
        harmonicConfig.baseFreq = 256;
        harmonicConfig.harmonicFreq = 128;
        harmonicConfig.step = 32;
        harmonicConfig.pulseFreq = 128;
        harmonicConfig.powerStep = 32;
        BaseSettings baseSettings = new ProfileBuilder();
        baseSettings.signal = signalConfig;
        baseSettings.signalEnabled = true;
        baseSettings.channel = channelConfig;
        baseSettings.extended = true;
        baseSettings.band = bandConfig;
        baseSettings.main = true;
        baseSettings.harmonic = harmonicConfig;
        baseSettings.noiseFlag = true;
        ProbeConfig2 probeConfig = baseSettings.build(str);
        // If the profile has a compound item that resolves to a visible one, that item's flag is
        // set on with notification.
        ScanItem scanItem = (ScanItem) probeConfig.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());
        if (scanItem != null && scanItem.resolveVisible() != null) {
            ((CompoundScanItem) scanItem.resolveVisible()).setFlagAndNotify(true);
        }
        FrameProcessor frameProcessor = new FrameProcessor();
        ModeTable2 modeTable2 = new ModeTable2();
        // B and BM use 256 across and 0 for the last argument; BC, BP and BD use the signal width
        // of 128 and 32.
        modeTable2.addMode(Setting.ScanMode.MODE_B.toString(), signalConfig.height, 256, 0);
        modeTable2.addMode(Setting.ScanMode.MODE_BM.toString(), signalConfig.height, 256, 0);
        modeTable2.addMode(Setting.ScanMode.MODE_BC.toString(), signalConfig.height, signalConfig.width, 32);
        modeTable2.addMode(Setting.ScanMode.MODE_BP.toString(), signalConfig.height, signalConfig.width, 32);
        modeTable2.addMode(Setting.ScanMode.MODE_BD.toString(), signalConfig.height, signalConfig.width, 32);
        frameProcessor.imageSource = modeTable2;
        // One link configuration of 2 lanes and 2 channels feeds both the compounder and the
        // colour transformer; enabled is set false after configure runs.
        LinkConfig linkConfig = new LinkConfig();
        linkConfig.lanes = 2;
        linkConfig.channels = 2;
        linkConfig.configure(false, -1);
        linkConfig.enabled = false;
        frameProcessor.spectrumSource = CompounderFactory.create(linkConfig);
        frameProcessor.colorSource = SignalTransformer.create(linkConfig);
        frameProcessor.pwSource = new BlockDataBuffer();
        frameProcessor.dopplerOverlay = new SettingsPacketBuilder();
        frameProcessor.scanConverter = new AveragingFilter(1);
        MasterCompounder masterCompounder = new MasterCompounder();
        // Each spacing is 770000 divided by the matching gains entry: 0.01925, 0.0385, about
        // 0.05775 and 0.077.
        float[] sampleSpacings = new float[4];
        for (int i = 0; i < 4; i++) {
            sampleSpacings[i] = (float) (770000.0 / signalConfig.gains[i]);
        }
        // The default processor uses the signal width 128, while the one registered for B and BM
        // uses baseFreq 256, the same count the mode table gives those modes.
        MultiBandProcessor freq_composite = new MultiBandProcessor(signalConfig.width, signalConfig.height, signalConfig.startX, signalConfig.startY, 7.0f, sampleSpacings, 0.4f);
        MultiBandProcessor multiBandProcessor = new MultiBandProcessor(harmonicConfig.baseFreq, signalConfig.height, signalConfig.startX, signalConfig.startY, 7.0f, sampleSpacings, 0.4f);
        masterCompounder.registerDefault(freq_composite);
        masterCompounder.register(multiBandProcessor, Setting.ScanMode.MODE_B.toString());
        masterCompounder.register(multiBandProcessor, Setting.ScanMode.MODE_BM.toString());
        frameProcessor.processor = masterCompounder;
        probeConfig.profile = frameProcessor;
        return probeConfig;
    }

    /**
     * Position is ignored: code 144 yields +7, code 160 yields -7, and every other code 0.
     */
    static class GainOffsetCurve implements GainFunction {
        GainOffsetCurve() {
        }

        @Override
        public float gainAt(int position, int code) {
            if (code == 144) {
                return 7.0f;
            }
            if (code != 160) {
                return 0.0f;
            }
            return -7.0f;
        }
    }
}
