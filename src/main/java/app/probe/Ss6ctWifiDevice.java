package app.probe;

import java.util.ArrayList;
import java.util.List;

public class Ss6ctWifiDevice extends BaseDevice {

    /**
     * Expects a space followed by at least two characters, or substring/charAt throw. Unlike the
     * series character, the name suffix keeps the input's case because no uppercasing is applied.
     */
    public Ss6ctWifiDevice(String ip) {
        int spaceIdx = ip.indexOf(" ");

        this.name = "WAP" + ip.substring(spaceIdx + 3);
        this.model = "SS-6CT";
        this.series = ip.charAt(spaceIdx + 1);
        this.address = ip;
        String probeKey = BaseDevice.ProbeType.PROBE_WIFI.toString() + "." + this.getIdentifier() + "." +
                ChainSlot.TRANS_A.toString();
        // The probes and the address must be set before buildPipeline, which reads probes.get(0)
        // and this.address.
        this.probes = new ArrayList();
        this.probes.add(createProbe(probeKey));
        this.graph = buildPipeline();
    }

    private ProbeConfig2 buildProfile(String cfgKey) {
        BaseSettings.SignalConfig sig = new BaseSettings.SignalConfig();
        sig.radius = 60.0f;
        // PI/3 radians is a 60 degree sector.
        sig.scanAngle = (float) (Math.PI / 3);
        sig.linear = false;
        sig.lineCount = 128;
        sig.sampleCount = 512;
        // The rates equal clockFrequency / decimations: 4e7/9 ≈ 4.444e6, /16 = 2.5e6, /24 ≈
        // 1.667e6 and /30 ≈ 1.333e6. Keep both lists in step.
        sig.sampleRates[0] = 4.4444445E06f;
        sig.sampleRates[1] = 2500000.0f;
        sig.sampleRates[2] = 1.6666666E06f;
        sig.sampleRates[3] = 1.3333334E06f;
        for (int i = 0; i < 4; i++)
            sig.samplesPerDepth[i] = 512;
        sig.depths[0] = 90.0f;
        sig.depths[1] = 160.0f;
        sig.depths[2] = 240.0f;
        sig.depths[3] = 300.0f;
        sig.clockFrequency = 4.0E7f;
        sig.decimations[0] = 9;
        sig.decimations[1] = 16;
        sig.decimations[2] = 24;
        sig.decimations[3] = 30;
        LookupTableBuilder tb = new LookupTableBuilder(5);
        // This copies 256 entries into the existing lookupTable array instead of replacing it.
        // Both the built table and the target need at least 256 entries, or arraycopy throws
        // IndexOutOfBoundsException.
        System.arraycopy(tb.build(), 0, sig.lookupTable, 0, 256);

        BaseSettings.ChannelConfig chan = new BaseSettings.ChannelConfig();
        chan.probeType = 1;
        chan.focusCount = 1;
        // Row i pairs with depths[i]. Only column 0 is used because focusCount is 1.
        chan.focusDepths[0][0] = 20.0f;
        chan.focusDepths[1][0] = 60.0f;
        chan.focusDepths[2][0] = 100.0f;
        chan.focusDepths[3][0] = 140.0f;
        chan.secondaryFocusCount = 1;
        chan.secondaryFocusDepths[0][0] = 20.0f;
        chan.secondaryFocusDepths[1][0] = 60.0f;
        chan.secondaryFocusDepths[2][0] = 100.0f;
        chan.secondaryFocusDepths[3][0] = 140.0f;
        chan.steerCount = 1;
        chan.steerAngles[0] = 0;
        chan.minFrequency = 3.2f;
        chan.maxFrequency = 5.0f;

        BaseSettings.BandConfig bnd = new BaseSettings.BandConfig();
        bnd.probeType = 1;
        bnd.colorFocusCount = 4;
        bnd.colorFocusDepths[0] = 20.0f;
        bnd.colorFocusDepths[1] = 60.0f;
        bnd.colorFocusDepths[2] = 100.0f;
        bnd.colorFocusDepths[3] = 140.0f;
        bnd.colorLineStep = 20;
        bnd.colorEnsemble = 16;
        // Integer division gives 512 * 2 / 5 = 204, with 204.8 truncated.
        bnd.colorSampleCount = (sig.sampleCount * 2) / 5;
        bnd.colorGateSize = 16;
        bnd.colorLineCount = 64;
        bnd.colorPrfCount = 4;
        bnd.colorPrfs[0] = 800;
        bnd.colorPrfs[1] = 1250;
        bnd.colorPrfs[2] = 1600;
        bnd.colorPrfs[3] = 2500;
        bnd.colorFrequency = 2.5f;
        bnd.colorFilterLength = 16;
        bnd.colorSteerCount = 3;
        bnd.colorSteerAngles[0] = 0;
        bnd.colorSteerAngles[1] = 12;
        bnd.colorSteerAngles[2] = -12;
        bnd.pwFocusCount = 4;
        bnd.pwFocusDepths[0] = 20.0f;
        bnd.pwFocusDepths[1] = 60.0f;
        bnd.pwFocusDepths[2] = 100.0f;
        bnd.pwFocusDepths[3] = 140.0f;
        bnd.pwPrfCount = 4;
        bnd.pwPrfs[0] = 1250;
        bnd.pwPrfs[1] = 1600;
        bnd.pwPrfs[2] = 2000;
        bnd.pwPrfs[3] = 2500;
        bnd.pwGateSize = 8;
        bnd.pwFrequency = 2.5f;
        bnd.pwSteerCount = 3;
        bnd.pwSteerAngles[0] = 0;
        bnd.pwSteerAngles[1] = 12;
        bnd.pwSteerAngles[2] = -12;
        bnd.levelCount = 3;
        bnd.levels[0] = 255;
        bnd.levels[1] = 128;
        bnd.levels[2] = 64;
        // Both flags are on here. buildAltProfile fills the same band fields but turns both off.
        bnd.colorEnabled = true;
        bnd.pwEnabled = true;

        // No harmonic config is set for this probe.
        BaseSettings settings = new BaseSettings();
        settings.signal = sig;
        settings.signalEnabled = true;
        settings.channel = chan;
        settings.channelEnabled = true;
        settings.band = bnd;
        settings.bandEnabled = true;
        ProbeConfig2 probe = settings.build(cfgKey);

        FrameProcessor proc = new FrameProcessor();
        // One table serves every mode and is built from sampleCount, lineCount and 32.
        ModeTable2 modes = ModeTable2.createTable(sig.sampleCount, sig.lineCount, 32);
        proc.imageSource = modes;

        LinkConfig cfg = new LinkConfig();
        cfg.setLanes(2);
        cfg.setChannels(2);
        cfg.configure(false, -1);
        cfg.setBypass(false);
        proc.spectrumSource = CompounderFactory.create(cfg);
        proc.colorSource = SignalTransformer.create(cfg);
        proc.pwSource = new BlockDataBuffer();
        proc.dopplerOverlay = new SettingsPacketBuilder();
        proc.scanConverter = new Buffers.AveragingFilter(0);
        probe.profile = proc;
        return probe;
    }

    private ProbeNode createProbe(String cfgKey) {
        String confKeyDefault = cfgKey + "." + ProbeConfig2.ScanMode.DEFAULT.toString();
        String confKeyPA = cfgKey + "." + ProbeConfig2.ScanMode.BUILD_IN_PA.toString();
        // Order matters. The default profile comes first in probeConfigs and in the ProbeNode, and
        // each graph is linked under its own role, DEFAULT or BUILD_IN_PA.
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
        linker.link(ptnDefault, ProbeConfig2.ScanMode.DEFAULT.toString());
        linker.link(ptnPA, ProbeConfig2.ScanMode.BUILD_IN_PA.toString());
        chain.addObserver(linker);

        NodeGraph probeIP = NodeGraph.fromNodes(chain);
        return new ProbeNode(cfgKey, probeIP, probeDefault, probePA);
    }

    @Override
    public Channel createSession(MessageCodec codec) {
        UltrasoundDevice dataIface = new UltrasoundDevice(codec);
        // A fresh pipeline is built per session, and no gain function is set on the data pipe.
        dataIface.setSettingsManager(ItemRegistry.forPipeline(buildPipeline()));
        dataIface.setDataPipe(ProfileFactory.create());
        dataIface.setOwner(this);
        return dataIface;
    }

    @Override
    protected MessageCodec createSettings() {
        return new CodecDefault();
    }

    protected NodeGraph buildPipeline() {
        BeamformerFrontEnd beamformer = new BeamformerFrontEnd(false, false,
                this.probes, 0);
        ChainCollector ptn = new ChainCollector();
        beamformer.addObserver(ptn);
        // TRANS_A matches the session kind the constructor puts into the probe key. Only the first
        // probe is attached, so probes must not be empty.
        ptn.attach(((ProbeNode) this.probes.get(0)).config,
                ChainSlot.TRANS_A.toString());
        LiveSwitch node2 = new LiveSwitch(true, true, false);
        return NodeGraph.fromNodes(new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(), BaseDevice.deriveId(this.address)),
                node2, beamformer);
    }

    ProbeConfig2 buildAltProfile(String cfgKey) {
        BaseSettings.SignalConfig sig = new BaseSettings.SignalConfig();
        // The radius is 0 and the sector is 4π/9 radians, which is 80 degrees.
        sig.radius = 0.0f;
        sig.scanAngle = (float) (4 * Math.PI / 9);
        sig.linear = false;
        sig.lineCount = 128;
        sig.sampleCount = 512;
        sig.sampleRates[0] = 4.4444445E06f;
        // The rates again equal 4e7 / decimations: /9 ≈ 4.444e6, /13 ≈ 3076923, /16 = 2.5e6 and
        // /20 = 2e6.
        sig.sampleRates[1] = 3076923.0f;
        sig.sampleRates[2] = 2500000.0f;
        sig.sampleRates[3] = 2000000.0f;
        for (int i = 0; i < 4; i++)
            sig.samplesPerDepth[i] = 512;
        sig.depths[0] = 90.0f;
        sig.depths[1] = 130.0f;
        sig.depths[2] = 160.0f;
        sig.depths[3] = 200.0f;
        sig.clockFrequency = 4.0E7f;
        sig.decimations[0] = 9;
        sig.decimations[1] = 13;
        sig.decimations[2] = 16;
        sig.decimations[3] = 20;
        LookupTableBuilder tb = new LookupTableBuilder(5);
        // This assigns the built table directly, whereas buildProfile copies 256 entries into the
        // existing array.
        sig.lookupTable = tb.build();


        BaseSettings.ChannelConfig chan = new BaseSettings.ChannelConfig();
        chan.probeType = 1;
        chan.focusCount = 1;
        // Depth rows 0 and 1 share 50, and rows 2 and 3 share 80.
        chan.focusDepths[0][0] = 50.0f;
        chan.focusDepths[1][0] = 50.0f;
        chan.focusDepths[2][0] = 80.0f;
        chan.focusDepths[3][0] = 80.0f;
        chan.secondaryFocusCount = 1;
        chan.secondaryFocusDepths[0][0] = 50.0f;
        chan.secondaryFocusDepths[1][0] = 50.0f;
        chan.secondaryFocusDepths[2][0] = 80.0f;
        chan.secondaryFocusDepths[3][0] = 80.0f;
        chan.steerCount = 3;
        chan.steerAngles[0] = 0;
        chan.steerAngles[1] = -7;
        chan.steerAngles[2] = 7;
        chan.minFrequency = 3.2f;
        chan.maxFrequency = 4.0f;

        BaseSettings.BandConfig bnd = new BaseSettings.BandConfig();
        bnd.probeType = 1;
        bnd.colorFocusCount = 4;
        bnd.colorFocusDepths[0] = 50.0f;
        bnd.colorFocusDepths[1] = 50.0f;
        bnd.colorFocusDepths[2] = 80.0f;
        bnd.colorFocusDepths[3] = 80.0f;
        bnd.colorLineStep = 20;
        bnd.colorEnsemble = 16;
        // As in buildProfile, 512 * 2 / 5 truncates to 204.
        bnd.colorSampleCount = (sig.sampleCount * 2) / 5;
        bnd.colorGateSize = 16;
        bnd.colorLineCount = 64;
        bnd.colorPrfCount = 4;
        bnd.colorPrfs[0] = 1600;
        bnd.colorPrfs[1] = 2000;
        bnd.colorPrfs[2] = 3200;
        bnd.colorPrfs[3] = 4000;
        bnd.colorFrequency = 2.5f;
        bnd.colorFilterLength = 16;
        bnd.colorSteerCount = 1;
        bnd.colorSteerAngles[0] = 0;
        bnd.pwFocusCount = 4;
        bnd.pwFocusDepths[0] = 50.0f;
        bnd.pwFocusDepths[1] = 50.0f;
        bnd.pwFocusDepths[2] = 80.0f;
        bnd.pwFocusDepths[3] = 80.0f;
        bnd.pwPrfCount = 4;
        bnd.pwPrfs[0] = 1600;
        bnd.pwPrfs[1] = 2000;
        bnd.pwPrfs[2] = 3200;
        bnd.pwPrfs[3] = 4000;
        bnd.pwGateSize = 8;
        bnd.pwFrequency = 2.5f;
        bnd.pwSteerCount = 1;
        bnd.pwSteerAngles[0] = 0;
        bnd.levelCount = 3;
        bnd.levels[0] = 255;
        bnd.levels[1] = 128;
        bnd.levels[2] = 64;
        // Color and pw stay off in this profile even though their fields are filled above.
        bnd.colorEnabled = false;
        bnd.pwEnabled = false;

        BaseSettings settings = new BaseSettings();
        settings.signal = sig;
        settings.signalEnabled = true;
        settings.channel = chan;
        settings.channelEnabled = true;
        settings.band = bnd;
        settings.bandEnabled = true;
        ProbeConfig2 probe = settings.build(cfgKey);

        FrameProcessor proc = new FrameProcessor();
        ModeTable2 modes = ModeTable2.createTable(sig.sampleCount, sig.lineCount, 32);
        proc.imageSource = modes;

        LinkConfig cfg = new LinkConfig();
        // This link config differs from buildProfile's: it uses three channels, sets scale 1,
        // calls configure(true, 24) and turns bypass on.
        cfg.lanes = 2;
        cfg.channels = 3;
        cfg.scale = 1;
        cfg.configure(true, 24);
        cfg.bypass = true;
        proc.spectrumSource = CompounderFactory.create(cfg);
        proc.colorSource = SignalTransformer.create(cfg);
        proc.pwSource = new BlockDataBuffer();
        proc.dopplerOverlay = new SettingsPacketBuilder();
        proc.scanConverter = new Buffers.AveragingFilter(0);
        probe.profile = proc;

        return probe;
    }

}
