/*
 * Describes one SS-6CT wireless device whose single probe carries two scan-mode profiles, DEFAULT
 * and BUILD_IN_PA. The constructor takes a code and a letter from the name string, creates the
 * probe, and then builds the pipeline, which needs this.probes already filled. createProbe builds
 * both profiles and gives them to one ChainProcessor. A ChainLinker maps each mode name to its
 * profile's graph, and the ProbeNode keeps both profiles. Each session gets a newly built pipeline
 * for its settings registry and an unmodified ProfileFactory profile.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

public class Ss6ctWifiDevice extends BaseDevice {

    /**
     * The character after the first space becomes the letter, and the text from two past the space
     * follows "WAP" with no case change. For "xy a-b1" the letter is 'a' and the code is "WAPb1".
     * With no space, indexOf gives -1. A string too short for these indexes throws
     * StringIndexOutOfBoundsException.
     */
    public Ss6ctWifiDevice(String ip) {
        int spaceIdx = ip.indexOf(" ");

        this.code = "WAP" + ip.substring(spaceIdx + 3);
        this.model = "SS-6CT";
        this.letter = ip.charAt(spaceIdx + 1);
        this.name = ip;
        String probeKey = BaseDevice.ProbeType.PROBE_WIFI.toString() + "." + this.getSuffix() + "." +
                ChainSlot.TRANS_A.toString();
        this.probes = new ArrayList();
        this.probes.add(createProbe(probeKey));
        this.pipeline = buildPipeline();
    }

    /**
     * Builds the DEFAULT profile from fixed signal, channel and band settings, with no harmonic
     * settings. It then adds a FrameProcessor with a mode table from ModeTable2.create and a link
     * configuration that ends up disabled.
     */
    private ProbeConfig2 buildProfile(String cfgKey) {
        BaseSettings.SignalConfig sig = new BaseSettings.SignalConfig();
        sig.startX = 60.0f;
        sig.startY = (float) (Math.PI / 3);
        sig.enabled = false;
        sig.width = 128;
        sig.height = 512;
        sig.gains[0] = 4.4444445E06f;
        sig.gains[1] = 2500000.0f;
        sig.gains[2] = 1.6666666E06f;
        sig.gains[3] = 1.3333334E06f;
        for (int i = 0; i < 4; i++)
            sig.levels[i] = 512;
        sig.scales[0] = 90.0f;
        sig.scales[1] = 160.0f;
        sig.scales[2] = 240.0f;
        sig.scales[3] = 300.0f;
        sig.rate = 4.0E7f;
        sig.delays[0] = 9;
        sig.delays[1] = 16;
        sig.delays[2] = 24;
        sig.delays[3] = 30;
        LookupTableBuilder tb = new LookupTableBuilder(5);
        // Copies exactly 256 built values into the existing sig.values array. Both the built table
        // and sig.values must hold at least 256 entries, or arraycopy throws
        // IndexOutOfBoundsException. buildAltProfile instead replaces the array reference.
        System.arraycopy(tb.build(), 0, sig.values, 0, 256);

        BaseSettings.ChannelConfig chan = new BaseSettings.ChannelConfig();
        chan.mode = 1;
        chan.count = 1;
        chan.harmonicOffCurves[0][0] = 20.0f;
        chan.harmonicOffCurves[1][0] = 60.0f;
        chan.harmonicOffCurves[2][0] = 100.0f;
        chan.harmonicOffCurves[3][0] = 140.0f;
        chan.secondaryCount = 1;
        chan.harmonicOnCurves[0][0] = 20.0f;
        chan.harmonicOnCurves[1][0] = 60.0f;
        chan.harmonicOnCurves[2][0] = 100.0f;
        chan.harmonicOnCurves[3][0] = 140.0f;
        chan.selectMode = 1;
        chan.selectList[0] = 0;
        chan.threshold = 3.2f;
        chan.ratio = 5.0f;

        BaseSettings.BandConfig bnd = new BaseSettings.BandConfig();
        bnd.focusStart = 1;
        bnd.rows = 4;
        bnd.points[0] = 20.0f;
        bnd.points[1] = 60.0f;
        bnd.points[2] = 100.0f;
        bnd.points[3] = 140.0f;
        bnd.offsetA = 20;
        bnd.scaleA = 16;
        // Integer division: (512 * 2) / 5 = 1024 / 5 = 204, with the fraction dropped.
        // buildAltProfile computes the same value.
        bnd.scaleB = (sig.height * 2) / 5;
        bnd.scaleC = 16;
        bnd.scaleD = 64;
        bnd.binCount = 4;
        bnd.binTable[0] = 800;
        bnd.binTable[1] = 1250;
        bnd.binTable[2] = 1600;
        bnd.binTable[3] = 2500;
        bnd.speechLevel = 2.5f;
        bnd.stageCount = 16;
        bnd.valueCount = 3;
        bnd.valueList[0] = 0;
        bnd.valueList[1] = 12;
        bnd.valueList[2] = -12;
        bnd.rowCount = 4;
        bnd.rowValues[0] = 20.0f;
        bnd.rowValues[1] = 60.0f;
        bnd.rowValues[2] = 100.0f;
        bnd.rowValues[3] = 140.0f;
        bnd.channelCount = 4;
        bnd.channelRanges[0] = 1250;
        bnd.channelRanges[1] = 1600;
        bnd.channelRanges[2] = 2000;
        bnd.channelRanges[3] = 2500;
        bnd.channelScale = 8;
        bnd.focusDepth = 2.5f;
        bnd.pathCount = 3;
        bnd.pathAngles[0] = 0;
        bnd.pathAngles[1] = 12;
        bnd.pathAngles[2] = -12;
        bnd.depthCount = 3;
        bnd.weights[0] = 255;
        bnd.weights[1] = 128;
        bnd.weights[2] = 64;
        bnd.enabled = true;
        bnd.compressEnabled = true;

        BaseSettings settings = new ProfileBuilder();
        settings.signal = sig;
        settings.signalEnabled = true;
        settings.channel = chan;
        settings.extended = true;
        settings.band = bnd;
        settings.main = true;
        ProbeConfig2 probe = settings.build(cfgKey);

        FrameProcessor proc = new FrameProcessor();
        ModeTable2 modes = ModeTable2.create(sig.height, sig.width, 32);
        proc.imageSource = modes;

        // The link settings use two lanes and two channels and are disabled after configure(false,
        // -1). This is one of the ways the DEFAULT profile differs from the BUILD_IN_PA profile.
        LinkConfig cfg = new LinkConfig();
        cfg.lanes = 2;
        cfg.channels = 2;
        cfg.configure(false, -1);
        cfg.enabled = false;
        proc.spectrumSource = CompounderFactory.create(cfg);
        proc.colorSource = SignalTransformer.create(cfg);
        proc.pwSource = new BlockDataBuffer();
        proc.dopplerOverlay = new SettingsPacketBuilder();
        proc.scanConverter = new AveragingFilter(0);
        probe.profile = proc;
        return probe;
    }

    /**
     * Both profiles are built before the ChainProcessor, which receives them in the order DEFAULT
     * then BUILD_IN_PA. The ChainLinker attaches each graph under its own mode name. The ProbeNode
     * gets the same two profiles, DEFAULT first.
     */
    private ProbeNode createProbe(String cfgKey) {
        String confKeyDefault = cfgKey + "." + ProbeConfig2.ScanMode.DEFAULT.toString();
        String confKeyPA = cfgKey + "." + ProbeConfig2.ScanMode.BUILD_IN_PA.toString();
        ProbeConfig2 probeDefault = buildProfile(confKeyDefault);
        ProbeConfig2 probePA = buildAltProfile(confKeyPA);
        NodeGraph ptnDefault = probeDefault.config;
        NodeGraph ptnPA = probePA.config;
        List<ProbeConfig2> probeConfigs = new ArrayList<>();
        probeConfigs.add(probeDefault);
        probeConfigs.add(probePA);
        ChainProcessor chain = new ChainProcessor(true, false,
                probeConfigs, false);
        ChainLinker linker = new ChainLinker();
        linker.attach(ptnDefault, ProbeConfig2.ScanMode.DEFAULT.toString());
        linker.attach(ptnPA, ProbeConfig2.ScanMode.BUILD_IN_PA.toString());
        chain.addObserver(linker);

        NodeGraph probeIP = NodeGraph.fromNodes(chain);
        return new ProbeNode(cfgKey, probeIP, probeDefault, probePA);
    }

    @Override
    public Channel createSession(MessageCodec codec) {
        UltrasoundDevice dataIface = new UltrasoundDevice(codec);
        dataIface.setSettingsManager(ItemRegistry.forPipeline(buildPipeline()));
        dataIface.setDataPipe(ProfileFactory.create());
        dataIface.device = this;
        return dataIface;
    }

    @Override
    protected MessageCodec createStatus() {
        return new CodecDefault();
    }

    /**
     * The collector binds the first probe's graph under TRANS_A, the same slot used in the
     * constructor's probe key. this.probes must hold a ProbeNode at index 0, or get(0) or the cast
     * throws.
     */
    protected NodeGraph buildPipeline() {
        BeamformerFrontEnd beamformer = new BeamformerFrontEnd(false, false,
                this.probes, 0);
        ChainCollector ptn = new ChainCollector();
        beamformer.addObserver(ptn);
        ptn.attach(((ProbeNode) this.probes.get(0)).config,
                ChainSlot.TRANS_A.toString());
        LiveSwitch node2 = new LiveSwitch(true, true, false);
        return NodeGraph.fromNodes(new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(), BaseDevice.extractId(this.name)),
                node2, beamformer);
    }

    /**
     * Builds the BUILD_IN_PA profile with its own signal gains, scales and delays and a
     * three-entry select list. It uses one band value and one band path, and turns band processing
     * and compression off.
     */
    ProbeConfig2 buildAltProfile(String cfgKey) {
        BaseSettings.SignalConfig sig = new BaseSettings.SignalConfig();
        sig.startX = 0.0f;
        sig.startY = (float) (4 * Math.PI / 9);
        sig.enabled = false;
        sig.width = 128;
        sig.height = 512;
        sig.gains[0] = 4.4444445E06f;
        sig.gains[1] = 3076923.0f;
        sig.gains[2] = 2500000.0f;
        sig.gains[3] = 2000000.0f;
        for (int i = 0; i < 4; i++)
            sig.levels[i] = 512;
        sig.scales[0] = 90.0f;
        sig.scales[1] = 130.0f;
        sig.scales[2] = 160.0f;
        sig.scales[3] = 200.0f;
        sig.rate = 4.0E7f;
        sig.delays[0] = 9;
        sig.delays[1] = 13;
        sig.delays[2] = 16;
        sig.delays[3] = 20;
        LookupTableBuilder tb = new LookupTableBuilder(5);
        sig.values = tb.build();


        BaseSettings.ChannelConfig chan = new BaseSettings.ChannelConfig();
        chan.mode = 1;
        chan.count = 1;
        chan.harmonicOffCurves[0][0] = 50.0f;
        chan.harmonicOffCurves[1][0] = 50.0f;
        chan.harmonicOffCurves[2][0] = 80.0f;
        chan.harmonicOffCurves[3][0] = 80.0f;
        chan.secondaryCount = 1;
        chan.harmonicOnCurves[0][0] = 50.0f;
        chan.harmonicOnCurves[1][0] = 50.0f;
        chan.harmonicOnCurves[2][0] = 80.0f;
        chan.harmonicOnCurves[3][0] = 80.0f;
        chan.selectMode = 3;
        chan.selectList[0] = 0;
        chan.selectList[1] = -7;
        chan.selectList[2] = 7;
        chan.threshold = 3.2f;
        chan.ratio = 4.0f;

        BaseSettings.BandConfig bnd = new BaseSettings.BandConfig();
        bnd.focusStart = 1;
        bnd.rows = 4;
        bnd.points[0] = 50.0f;
        bnd.points[1] = 50.0f;
        bnd.points[2] = 80.0f;
        bnd.points[3] = 80.0f;
        bnd.offsetA = 20;
        bnd.scaleA = 16;
        bnd.scaleB = (sig.height * 2) / 5;
        bnd.scaleC = 16;
        bnd.scaleD = 64;
        bnd.binCount = 4;
        bnd.binTable[0] = 1600;
        bnd.binTable[1] = 2000;
        bnd.binTable[2] = 3200;
        bnd.binTable[3] = 4000;
        bnd.speechLevel = 2.5f;
        bnd.stageCount = 16;
        // valueCount and pathCount are both 1, and only index 0 of valueList and pathAngles is
        // written, so each count equals the number of entries set here.
        bnd.valueCount = 1;
        bnd.valueList[0] = 0;
        bnd.rowCount = 4;
        bnd.rowValues[0] = 50.0f;
        bnd.rowValues[1] = 50.0f;
        bnd.rowValues[2] = 80.0f;
        bnd.rowValues[3] = 80.0f;
        bnd.channelCount = 4;
        bnd.channelRanges[0] = 1600;
        bnd.channelRanges[1] = 2000;
        bnd.channelRanges[2] = 3200;
        bnd.channelRanges[3] = 4000;
        bnd.channelScale = 8;
        bnd.focusDepth = 2.5f;
        bnd.pathCount = 1;
        bnd.pathAngles[0] = 0;
        bnd.depthCount = 3;
        bnd.weights[0] = 255;
        bnd.weights[1] = 128;
        bnd.weights[2] = 64;
        bnd.enabled = false;
        bnd.compressEnabled = false;

        BaseSettings settings = new ProfileBuilder();
        settings.signal = sig;
        settings.signalEnabled = true;
        settings.channel = chan;
        settings.extended = true;
        settings.band = bnd;
        settings.main = true;
        ProbeConfig2 probe = settings.build(cfgKey);

        FrameProcessor proc = new FrameProcessor();
        ModeTable2 modes = ModeTable2.create(sig.height, sig.width, 32);
        proc.imageSource = modes;

        // Unlike buildProfile, these link settings use three channels and mode 1, are configured
        // with configure(true, 24), and stay enabled.
        LinkConfig cfg = new LinkConfig();
        cfg.lanes = 2;
        cfg.channels = 3;
        cfg.mode = 1;
        cfg.configure(true, 24);
        cfg.enabled = true;
        proc.spectrumSource = CompounderFactory.create(cfg);
        proc.colorSource = SignalTransformer.create(cfg);
        proc.pwSource = new BlockDataBuffer();
        proc.dopplerOverlay = new SettingsPacketBuilder();
        proc.scanConverter = new AveragingFilter(0);
        probe.profile = proc;

        return probe;
    }

}
