/*
 * Builds the description of one device from its name: a code, model and letter, a single probe
 * whose session profile is set up here with fixed signal, channel, band and harmonic values, and a
 * default node graph. The constructor has to build and store the probe before createDefaultChain
 * runs, because the chain reads the first probe's config. configureSession fills the settings
 * objects, builds the session with ProfileBuilder, and then attaches a FrameProcessor that holds
 * the image modes, the compounders and the band processors. createSession wraps a codec in a new
 * UltrasoundDevice controller with settings from a freshly built chain and the GainCurve.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

class Sl6hDevice extends BaseDevice {
    Sl6hDevice(String deviceName) {
        // The code and letter are taken at fixed offsets after the first space. For "Probe X-9F2",
        // idx is 5, the letter is charAt(6) = 'X' and the code is "WLP" + substring(8) = "WLP9F2".
        // With no space, idx is -1, so the letter is the first character, and a name too short for
        // idx + 3 makes substring throw.
        int idx = deviceName.indexOf(" ");
        code = ("WLP" + deviceName.substring(idx + 3)).toUpperCase();
        model = "SL-6H";
        letter = deviceName.charAt(idx + 1);
        name = deviceName;

        // The slot key ends in TRANS_DEFAULT, the same slot name that createDefaultChain uses when
        // it attaches this probe's config to the collector.
        ProbeNode probe = buildProbe(ProbeType.PROBE_WIFI.toString() + "." + getSuffix() + "." + ChainSlot.TRANS_DEFAULT.toString());
        probes = new ArrayList<>();
        probes.add(probe);

        // This must run after probes is filled and name is set, because createDefaultChain reads
        // probes.get(0) and extractId(name).
        pipeline = createDefaultChain();
    }

    @Override
    public Channel createSession(MessageCodec codec) {
        // Each session gets its settings from a newly built chain rather than the pipeline field,
        // so it has its own front end and collector.
        UltrasoundDevice ctrl = new UltrasoundDevice(codec);
        ctrl.setSettingsManager(ItemRegistry.forPipeline(createDefaultChain()));
        ConfigHolder profile = ProfileFactory.create();
        profile.gainFunction = new GainCurve();
        ctrl.setDataPipe(profile);
        ctrl.device = this;
        return ctrl;
    }

    @Override
    protected MessageCodec createStatus() {
        return new CodecDefault();
    }

    /**
     * The front end reports to a collector that already holds the first probe's config under
     * TRANS_DEFAULT. The graph then joins the channel set, the live switch and the front end.
     */
    public NodeGraph createDefaultChain() {
        ScanItem fe = new BeamformerFrontEnd(false, false, probes, 0);
        ChainCollector collector = new ChainCollector();
        fe.addObserver(collector);
        collector.attach(((ProbeNode) probes.get(0)).config, ChainSlot.TRANS_DEFAULT.toString());

        LiveSwitch sw = new LiveSwitch(true, true, false);
        ChannelSet channel = new ChannelSet(true, false,
                Setting.WifiModule.WIFI_MODUAL_BM23.toString(),
                extractId(name));
        return NodeGraph.fromNodes(channel, sw, fe);
    }

    /**
     * The probe's chain is one processor whose linker holds the session's graph under the DEFAULT
     * scan mode. cfgKey appends that same mode name to the slot before it is passed to
     * configureSession.
     */
    ProbeNode buildProbe(String slot) {
        String cfgKey = slot + "." + ProbeConfig2.ScanMode.DEFAULT.toString();
        ProbeConfig2 config = configureSession(cfgKey);
        NodeGraph lowerGraph = config.config;

        List<ProbeConfig2> sessions = new ArrayList<>();
        sessions.add(config);

        ScanItem proc = new ChainProcessor(false, false, sessions, false);
        ChainLinker linker = new ChainLinker();
        linker.attach(lowerGraph, ProbeConfig2.ScanMode.DEFAULT.toString());
        proc.addObserver(linker);

        NodeGraph chain = NodeGraph.fromNodes(proc);
        return new ProbeNode(slot, chain, config);
    }

    ProbeConfig2 configureSession(String slot) {
        BaseSettings.SignalConfig sigCfg = new BaseSettings.SignalConfig();
        sigCfg.startX = 100000.0f;
        sigCfg.startY = GainUtil.convert(38.4f);
        sigCfg.enabled = true;
        sigCfg.clockMhz = 38.4f;
        // Width and height are reused below for the band's scaleB, the BC/BP/BD image modes and
        // both band processors, so changing them changes all of those.
        sigCfg.width = 128;
        sigCfg.height = 512;

        // These four gains also set the pitch array below, at 770000 / gain for each index.
        sigCfg.gains[0] = 20000000.0f;
        sigCfg.gains[1] = 10000000.0f;
        // With float division this comes to about 6666666.5.
        sigCfg.gains[2] = 20000000.0f / 3.0f;
        sigCfg.gains[3] = 4000000.0f;

        sigCfg.levels[0] = 502;
        sigCfg.levels[1] = 502;
        sigCfg.levels[2] = 502;
        sigCfg.levels[3] = 502;

        sigCfg.scales[0] = 20.0f;
        sigCfg.scales[1] = 40.0f;
        sigCfg.scales[2] = 60.0f;
        sigCfg.scales[3] = 100.0f;

        sigCfg.rate = 40000000.0f;

        sigCfg.delays[0] = 2;
        sigCfg.delays[1] = 4;
        sigCfg.delays[2] = 6;
        sigCfg.delays[3] = 10;

        sigCfg.values = new LookupTableBuilder(5).build();

        BaseSettings.ChannelConfig tgcLower = new BaseSettings.ChannelConfig();
        tgcLower.mode = 0;
        tgcLower.count = 2;
        tgcLower.harmonicOffCurves[0][0] = 6.0f; tgcLower.harmonicOffCurves[0][1] = 15.0f;
        tgcLower.harmonicOffCurves[1][0] = 9.0f; tgcLower.harmonicOffCurves[1][1] = 20.0f;
        tgcLower.harmonicOffCurves[2][0] = 12.0f; tgcLower.harmonicOffCurves[2][1] = 25.0f;
        tgcLower.harmonicOffCurves[3][0] = 15.0f; tgcLower.harmonicOffCurves[3][1] = 30.0f;
        tgcLower.secondaryCount = 2;
        tgcLower.harmonicOnCurves[0][0] = 4.0f; tgcLower.harmonicOnCurves[0][1] = 9.0f;
        tgcLower.harmonicOnCurves[1][0] = 9.0f; tgcLower.harmonicOnCurves[1][1] = 15.0f;
        tgcLower.harmonicOnCurves[2][0] = 9.0f; tgcLower.harmonicOnCurves[2][1] = 20.0f;
        tgcLower.harmonicOnCurves[3][0] = 12.0f; tgcLower.harmonicOnCurves[3][1] = 25.0f;
        tgcLower.threshold = 7.5f;
        tgcLower.ratio = 10.0f;
        tgcLower.selectMode = 3;
        tgcLower.selectList[0] = 0;
        tgcLower.selectList[1] = 7;
        tgcLower.selectList[2] = -7;

        BaseSettings.BandConfig filterLower = new BaseSettings.BandConfig();
        filterLower.focusStart = 0;
        filterLower.rows = 4;
        filterLower.points[0] = 6.0f;
        filterLower.points[1] = 12.0f;
        filterLower.points[2] = 20.0f;
        filterLower.points[3] = 25.0f;
        filterLower.offsetA = 10;
        filterLower.scaleA = 16;
        // This is derived from height: 512 / 2 = 256.
        filterLower.scaleB = sigCfg.height / 2;
        filterLower.scaleC = 16;
        filterLower.scaleD = 64;
        filterLower.binCount = 4;
        filterLower.binTable[0] = 1250;
        filterLower.binTable[1] = 2000;
        filterLower.binTable[2] = 3200;
        filterLower.binTable[3] = 4000;
        filterLower.speechLevel = 6.6666665f;
        filterLower.stageCount = 16;
        filterLower.valueCount = 5;
        filterLower.valueList[0] = 0;
        filterLower.valueList[1] = 7;
        filterLower.valueList[2] = 12;
        filterLower.valueList[3] = -7;
        filterLower.valueList[4] = -12;
        filterLower.rowCount = 4;
        filterLower.rowValues[0] = 6.0f;
        filterLower.rowValues[1] = 12.0f;
        filterLower.rowValues[2] = 20.0f;
        filterLower.rowValues[3] = 25.0f;
        filterLower.channelCount = 8;
        filterLower.channelRanges[0] = 1250;
        filterLower.channelRanges[1] = 2000;
        filterLower.channelRanges[2] = 3200;
        filterLower.channelRanges[3] = 4000;
        filterLower.channelRanges[4] = 2500;
        filterLower.channelRanges[5] = 4000;
        filterLower.channelRanges[6] = 6400;
        filterLower.channelRanges[7] = 8000;
        filterLower.channelScale = 8;
        filterLower.focusDepth = 8.0f;
        filterLower.sampleCount = 4;
        filterLower.samples[0] = 5.0f;
        filterLower.samples[1] = 5.0f;
        filterLower.samples[2] = 5.0f;
        filterLower.samples[3] = 40.0f / 9.0f;
        filterLower.pathCount = 5;
        filterLower.pathAngles[0] = 0;
        filterLower.pathAngles[1] = 7;
        filterLower.pathAngles[2] = 12;
        filterLower.pathAngles[3] = -7;
        filterLower.pathAngles[4] = -12;
        filterLower.depthCount = 3;
        filterLower.weights[0] = 255;
        filterLower.weights[1] = 128;
        filterLower.weights[2] = 64;
        filterLower.enabled = true;
        filterLower.compressEnabled = true;

        BaseSettings.HarmonicConfig harmonic = new BaseSettings.HarmonicConfig();
        harmonic.baseFreq = 256;
        harmonic.harmonicFreq = 128;
        harmonic.step = 32;
        harmonic.pulseFreq = 128;
        harmonic.powerStep = 32;

        BaseSettings builder = new ProfileBuilder();
        builder.signal = sigCfg;
        builder.signalEnabled = true;
        builder.channel = tgcLower;
        builder.extended = true;
        builder.band = filterLower;
        builder.main = true;
        builder.harmonic = harmonic;
        builder.noiseFlag = true;

        ProbeConfig2 config = builder.build(slot);

        // The compound flag is set only when the built graph has a COMPOUND node whose visible
        // item is non-null. That item is cast to CompoundScanItem, which throws ClassCastException
        // if it is of another type.
        ScanItem cpdNode = (ScanItem) config.config.nodesByKey
                .get(Setting.ImageFeature.COMPOUND.toString());
        if (cpdNode != null && cpdNode.resolveVisible() != null) {
            ((CompoundScanItem) cpdNode.resolveVisible()).setFlagAndNotify(true);
        }

        FrameProcessor sink = new FrameProcessor();

        ModeTable2 imageStrategy = new ModeTable2();
        // B and BM use 256 lines and 0, while BC, BP and BD use lineCount (128) and 32. Keep these
        // in step with harmonic.baseFreq and sigCfg.width.
        imageStrategy.addMode(Setting.ScanMode.MODE_B.toString(),
                sigCfg.height, 256, 0);
        imageStrategy.addMode(Setting.ScanMode.MODE_BM.toString(),
                sigCfg.height, 256, 0);
        imageStrategy.addMode(Setting.ScanMode.MODE_BC.toString(),
                sigCfg.height, sigCfg.width, 32);
        imageStrategy.addMode(Setting.ScanMode.MODE_BP.toString(),
                sigCfg.height, sigCfg.width, 32);
        imageStrategy.addMode(Setting.ScanMode.MODE_BD.toString(),
                sigCfg.height, sigCfg.width, 32);
        sink.imageSource = imageStrategy;

        LinkConfig cfg = new LinkConfig();
        cfg.lanes = 2;
        cfg.channels = 2;
        // enabled is assigned after configure, so false replaces whatever configure left there.
        // The same cfg then feeds both the compounder and the transformer.
        cfg.configure(false, -1);
        cfg.enabled = false;
        sink.spectrumSource = CompounderFactory.create(cfg);
        sink.colorSource = SignalTransformer.create(cfg);
        sink.pwSource = new BlockDataBuffer();
        sink.dopplerOverlay = new SettingsPacketBuilder();
        sink.scanConverter = new AveragingFilter(1);

        MasterCompounder cpd = new MasterCompounder();

        float[] pitch = new float[4];
        for (int i = 0; i < 4; i++) {
            // Worked values: 770000 / 20000000 = 0.0385, then 0.077, about 0.1155 and 0.1925 for
            // the other three gains.
            pitch[i] = (float) (770000.0 / sigCfg.gains[i]);
        }

        // The default band uses width (128) lines and the harmonic band uses harmonic.baseFreq
        // (256) lines, which matches the 128-line and 256-line modes in imageStrategy. Both bands
        // share the same pitch array and starting values.
        MultiBandProcessor defaultBand = new MultiBandProcessor(
                sigCfg.width, sigCfg.height,
                sigCfg.startX, sigCfg.startY,
                7.0f, pitch, 1.0f);

        MultiBandProcessor harmonicBand = new MultiBandProcessor(
                harmonic.baseFreq, sigCfg.height,
                sigCfg.startX, sigCfg.startY,
                7.0f, pitch, 1.0f);

        cpd.registerDefault(defaultBand);
        // Only B and BM are registered to the harmonic band here; no other mode is named
        // explicitly.
        cpd.register(harmonicBand, Setting.ScanMode.MODE_B.toString());
        cpd.register(harmonicBand, Setting.ScanMode.MODE_BM.toString());
        sink.processor = cpd;

        config.profile = sink;
        return config;
    }

    // +7 for code 144, -7 for code 160, 0 for any other code
    static class GainCurve implements GainFunction {
        @Override
        public float gainAt(int pitchIdx, int flags) {
            if (flags == 144) return 7.0f;
            if (flags == 160) return -7.0f;
            return 0.0f;
        }
    }
}
