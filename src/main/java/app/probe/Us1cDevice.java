/*
 * Describes a device built from its name, with a single probe, a session profile and a default
 * graph made of a toggle and a ControlledSequence front end. As in its constructor, the probe has
 * to be stored before createDefaultChain reads probes.get(0). configureSession sets fixed signal,
 * channel and band values without a harmonic config, builds the session, and attaches a
 * FrameProcessor with one mode table and a FrameEncoder overlay. createStatus returns a
 * ProbeSession2 with a UsbSocket attached, and createSession wraps a codec in an UltrasoundDevice
 * that uses a fresh chain and a UsbResponseFactory data pipe.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

public class Us1cDevice extends BaseDevice {
    Us1cDevice(String deviceName) {
        // For "Unit B-7Q", idx is 4, the letter is charAt(5) = 'B' and the code is "USC" +
        // substring(7) = "USC7Q". A name too short for idx + 3 makes substring throw.
        int idx = deviceName.indexOf(" ");
        code = ("USC" + deviceName.substring(idx + 3)).toUpperCase();
        model = "US-1C";
        letter = deviceName.charAt(idx + 1);
        name = deviceName;

        ProbeNode probe = buildProbe(ProbeType.PROBE_USB.toString() + "." + getSuffix() + "." + ChainSlot.TRANS_DEFAULT.toString());
        probes = new ArrayList<>();
        probes.add(probe);

        pipeline = createDefaultChain();
    }

    @Override
    public Channel createSession(MessageCodec codec) {
        UltrasoundDevice ctrl = new UltrasoundDevice(codec);
        // The settings come from a newly built chain rather than the pipeline field, so each
        // session has its own front end and collector.
        ctrl.settingsManager = ItemRegistry.forPipeline(createDefaultChain());
        ctrl.setDataPipe(UsbResponseFactory.create());
        ctrl.device = this;
        return ctrl;
    }

    @Override
    public MessageCodec createStatus() {
        // The socket is attached before the session is returned, so callers receive it ready to
        // use.
        ProbeSession2 ch = new ProbeSession2();
        ch.attachSocket(new UsbSocket());
        return ch;
    }

    public NodeGraph createDefaultChain() {
        // The front end reports to a collector that holds the first probe's config under
        // TRANS_DEFAULT. The graph holds only the toggle and this front end.
        ScanItem fe = new ControlledSequence(false, false, probes, 0);
        ChainCollector collector = new ChainCollector();
        fe.addObserver(collector);
        collector.attach(((ProbeNode) probes.get(0)).config, ChainSlot.TRANS_DEFAULT.toString());

        ToggleSetting toggle = new ToggleSetting(true, true, false);
        return NodeGraph.fromNodes(toggle, fe);
    }

    ProbeNode buildProbe(String slot) {
        String cfgKey = slot + "." + ProbeConfig2.ScanMode.DEFAULT.toString();
        ProbeConfig2 config = configureSession(cfgKey);
        NodeGraph lowerGraph = config.config;

        List<ProbeConfig2> sessions = new ArrayList<>();
        sessions.add(config);

        ScanItem proc = new ChainProcessor(true, false, sessions, false);
        ChainLinker linker = new ChainLinker();
        linker.attach(lowerGraph, ProbeConfig2.ScanMode.DEFAULT.toString());
        proc.addObserver(linker);

        NodeGraph chain = NodeGraph.fromNodes(proc);
        return new ProbeNode(slot, chain, config);
    }

    ProbeConfig2 configureSession(String slot) {
        BaseSettings.SignalConfig sigCfg = new BaseSettings.SignalConfig();
        sigCfg.startX = 60.0f;
        // π / 3 is about 1.0472.
        sigCfg.startY = (float) (Math.PI / 3.0);
        sigCfg.enabled = false;
        sigCfg.width = 128;
        sigCfg.height = 512;
        // Worked values: about 4444444.5, 2500000, 1818181.8 and 1311475.4.
        sigCfg.gains[0] = 20000000f / 4.5f;
        sigCfg.gains[1] = 20000000f / 8.0f;
        sigCfg.gains[2] = 20000000f / 11.0f;
        sigCfg.gains[3] = 20000000f / 15.25f;
        sigCfg.levels[0] = 512;
        sigCfg.levels[1] = 512;
        sigCfg.levels[2] = 512;
        sigCfg.levels[3] = 512;
        sigCfg.scales[0] = 90.0f;
        sigCfg.scales[1] = 160.0f;
        sigCfg.scales[2] = 220.0f;
        sigCfg.scales[3] = 305.0f;
        sigCfg.rate = 40000000.0f;
        sigCfg.delays[0] = 9;
        sigCfg.delays[1] = 16;
        sigCfg.delays[2] = 22;
        sigCfg.delays[3] = 31;
        // only the first 256 entries of the table are copied
        LookupTableBuilder locBuilder = new LookupTableBuilder(5);
        int[] oldLoc = locBuilder.build();
        // Both the built table and sigCfg.values must hold at least 256 entries or arraycopy
        // throws; entries of sigCfg.values past index 255 keep what they held.
        System.arraycopy(oldLoc, 0, sigCfg.values, 0, 256);

        BaseSettings.ChannelConfig tgcLower = new BaseSettings.ChannelConfig();
        tgcLower.mode = 1;
        tgcLower.count = 1;
        tgcLower.harmonicOffCurves[0][0] = 40.0f;
        tgcLower.harmonicOffCurves[1][0] = 60.0f;
        tgcLower.harmonicOffCurves[2][0] = 80.0f;
        tgcLower.harmonicOffCurves[3][0] = 100.0f;
        tgcLower.secondaryCount = 1;
        tgcLower.harmonicOnCurves[0][0] = 40.0f;
        tgcLower.harmonicOnCurves[1][0] = 60.0f;
        tgcLower.harmonicOnCurves[2][0] = 80.0f;
        tgcLower.harmonicOnCurves[3][0] = 100.0f;
        tgcLower.selectMode = 1;
        tgcLower.selectList[0] = 0;
        tgcLower.selectList[1] = -7;
        tgcLower.selectList[2] = 7;
        tgcLower.threshold = 3.5f;
        tgcLower.ratio = 5.0f;

        BaseSettings.BandConfig filterLower = new BaseSettings.BandConfig();
        filterLower.focusStart = 1;
        filterLower.rows = 4;
        filterLower.points[0] = 30.0f;
        filterLower.points[1] = 60.0f;
        filterLower.points[2] = 80.0f;
        filterLower.points[3] = 100.0f;
        filterLower.offsetA = 10;
        filterLower.scaleA = 16;
        // Tied to height, so changing sigCfg.height changes this scale as well.
        filterLower.scaleB = sigCfg.height / 3;
        filterLower.scaleC = 16;
        filterLower.scaleD = 64;
        filterLower.binCount = 4;
        filterLower.binTable[0] = 1000;
        filterLower.binTable[1] = 1250;
        filterLower.binTable[2] = 1600;
        filterLower.binTable[3] = 2000;
        filterLower.speechLevel = 2.5f;
        filterLower.stageCount = 16;
        filterLower.valueCount = 1;
        filterLower.valueList[0] = 0;
        filterLower.rowCount = 4;
        filterLower.rowValues[0] = 40.0f;
        filterLower.rowValues[1] = 60.0f;
        filterLower.rowValues[2] = 80.0f;
        filterLower.rowValues[3] = 100.0f;
        filterLower.channelCount = 4;
        filterLower.channelRanges[0] = 1250;
        filterLower.channelRanges[1] = 1600;
        filterLower.channelRanges[2] = 2000;
        filterLower.channelRanges[3] = 2500;
        filterLower.channelScale = 8;
        filterLower.focusDepth = 2.5f;
        filterLower.pathCount = 1;
        filterLower.pathAngles[0] = 0;
        filterLower.depthCount = 3;
        filterLower.weights[0] = 255;
        filterLower.weights[1] = 128;
        filterLower.weights[2] = 64;
        filterLower.enabled = true;
        filterLower.compressEnabled = true;

        ProfileBuilder builder = new ProfileBuilder();
        builder.signal = sigCfg;
        builder.signalEnabled = true;
        builder.channel = tgcLower;
        builder.extended = true;
        builder.band = filterLower;
        builder.main = true;

        ProbeConfig2 config = builder.build(slot);

        FrameProcessor sink = new FrameProcessor();
        // A single table built from height, width and 32 serves all modes, unlike a table filled
        // mode by mode.
        sink.imageSource = ModeTable2.create(sigCfg.height, sigCfg.width, 32);

        LinkConfig cfg = new LinkConfig();
        cfg.lanes = 2;
        cfg.channels = 2;
        cfg.configure(false, -1);
        // enabled is set after configure, so true replaces whatever configure left there before
        // both factories read cfg.
        cfg.enabled = true;
        sink.spectrumSource = CompounderFactory.create(cfg);
        sink.colorSource = SignalTransformer.create(cfg);
        sink.pwSource = new BlockDataBuffer();
        sink.dopplerOverlay = new FrameEncoder();
        sink.scanConverter = new AveragingFilter(1);

        // The processor is attached to the built session, which buildProbe then links into the
        // probe's chain.
        config.profile = sink;
        return config;
    }
}
