package app.probe;

import java.util.ArrayList;
import java.util.List;

class Sh2csWifiDevice extends BaseDevice {

    /**
     * Expects a space followed by at least two characters, or substring/charAt throw. The
     * character right after the space becomes the series, and the text from the third character
     * after the space becomes the name suffix. For "abc X-12" the series is 'X' and the name is
     * "WHP12". With no space, indexOf gives -1 and reading starts at the string's first character.
     */
    Sh2csWifiDevice(String ip) {
        int spaceIdx = ip.indexOf(" ");
        this.name = ("WHP" + ip.substring(spaceIdx + 3)).toUpperCase();
        this.model = "SH-2CS";
        this.series = ip.charAt(spaceIdx + 1);
        this.address = ip;
        String probeKey = BaseDevice.ProbeType.PROBE_WIFI.toString() + "." + getIdentifier() + "." +
                ChainSlot.TRANS_DEFAULT.toString();
        // The probes and the address must be set before buildPipeline runs, because it reads
        // probes.get(0) and derives the channel id from the address.
        this.probes = new ArrayList<>();
        this.probes.add(createProbe(probeKey));
        this.graph = buildPipeline();
    }

    @Override
    public Channel createSession(MessageCodec codec) {
        UltrasoundDevice dataIface = new UltrasoundDevice(codec);
        // Each session builds its own pipeline rather than reusing this.graph.
        dataIface.setSettingsManager(ItemRegistry.forPipeline(buildPipeline()));
        ConfigHolder profile = ProfileFactory.create();
        // ModeOffset supplies a per-mode gain offset for this session's data pipe.
        profile.gainFunction = new ModeOffset();
        dataIface.setDataPipe(profile);
        dataIface.owner = this;
        return dataIface;
    }

    @Override
    protected MessageCodec createSettings() {
        return new CodecDefault();
    }

    public NodeGraph buildPipeline() {
        BeamformerFrontEnd beamformer = new BeamformerFrontEnd(false, false, this.probes, 0);
        ChainCollector collector = new ChainCollector();
        beamformer.addObserver(collector);
        // Only the first probe's config is attached, so probes must not be empty. TRANS_DEFAULT is
        // the same variant the constructor puts into the probe key.
        collector.attach(((ProbeNode) this.probes.get(0)).config, ChainSlot.TRANS_DEFAULT.toString());

        LiveSwitch pwGate = new LiveSwitch(true, true, false);
        return NodeGraph.fromNodes(
                new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(), BaseDevice.deriveId(address)),
                pwGate,
                beamformer);
    }

    ProbeNode createProbe(String configKey) {
        // There is a single profile keyed "<configKey>.<DEFAULT>", so ChainProcessor gets a
        // one-element list.
        ProbeConfig2 profile = buildProfile(configKey + "." + ProbeConfig2.ScanMode.DEFAULT.toString());
        NodeGraph profileGraph = profile.config;
        List<ProbeConfig2> profiles = new ArrayList<>();
        profiles.add(profile);
        ChainProcessor clock = new ChainProcessor(false, false, profiles, false);
        ChainLinker linkStage = new ChainLinker();
        linkStage.link(profileGraph, ProbeConfig2.ScanMode.DEFAULT.toString());
        clock.addObserver(linkStage);

        NodeGraph graph = NodeGraph.fromNodes(clock);
        return new ProbeNode(configKey, graph, profile);
    }

    ProbeConfig2 buildProfile(String key) {
        BaseSettings.SignalConfig signal = new BaseSettings.SignalConfig();
        signal.radius = 10.0E4f;
        signal.scanAngle = GainUtil.convert(19.2f);
        signal.linear = true;
        signal.width = 19.2f;
        signal.lineCount = 128;
        signal.sampleCount = 512;
        // These arrays are filled in place and each needs room for four entries. The rates equal
        // clockFrequency / decimations: 8e7/2 = 4e7, 8e7/4 = 2e7, 8e7/6 ≈ 1.333e7 and 8e7/8 = 1e7.
        // Change both together.
        System.arraycopy(new float[]{4.0E7f, 2.0E7f, 1.3333333E7f, 1.0E7f}, 0, signal.sampleRates, 0, 4);
        System.arraycopy(new int[]{502, 502, 502, 502}, 0, signal.samplesPerDepth, 0, 4);
        System.arraycopy(new float[]{10.0f, 20.0f, 30.0f, 40.0f}, 0, signal.depths, 0, 4);
        signal.clockFrequency = 8.0E7f;
        System.arraycopy(new int[]{2, 4, 6, 8}, 0, signal.decimations, 0, 4);
        signal.lookupTable = new LookupTableBuilder(5).build();

        BaseSettings.ChannelConfig channel = new BaseSettings.ChannelConfig();
        channel.probeType = 0;
        channel.focusCount = 1;
        // Row i pairs with depths[i]. Only column 0 is used because focusCount is 1.
        channel.focusDepths[0][0] = 3.0f;
        channel.focusDepths[1][0] = 6.0f;
        channel.focusDepths[2][0] = 12.0f;
        channel.focusDepths[3][0] = 20.0f;
        channel.secondaryFocusCount = 1;
        channel.secondaryFocusDepths[0][0] = 3.0f;
        channel.secondaryFocusDepths[1][0] = 6.0f;
        channel.secondaryFocusDepths[2][0] = 12.0f;
        channel.secondaryFocusDepths[3][0] = 20.0f;
        channel.minFrequency = 16.0f;
        channel.maxFrequency = 20.0f;
        channel.steerCount = 3;
        // Each count must match the number of entries filled: steerCount 3 here, and below
        // colorSteerCount 5, pwSteerCount 5 and pwPrfCount 8.
        System.arraycopy(new int[]{0, 7, -7}, 0, channel.steerAngles, 0, 3);

        BaseSettings.BandConfig band = new BaseSettings.BandConfig();
        band.probeType = 0;
        band.colorFocusCount = 4;
        band.colorFocusDepths[0] = 3.0f;
        band.colorFocusDepths[1] = 6.0f;
        band.colorFocusDepths[2] = 12.0f;
        band.colorFocusDepths[3] = 20.0f;
        band.colorLineStep = 10;
        band.colorEnsemble = 16;
        band.colorSampleCount = 256;
        band.colorGateSize = 16;
        band.colorLineCount = 64;
        band.colorPrfCount = 4;
        band.colorPrfs[0] = 1000;
        band.colorPrfs[1] = 1600;
        band.colorPrfs[2] = 2500;
        band.colorPrfs[3] = 4000;
        band.colorFrequency = 10.0f;
        band.colorFilterLength = 16;
        band.colorSteerCount = 5;
        band.colorSteerAngles[0] = 0;
        band.colorSteerAngles[1] = 7;
        band.colorSteerAngles[2] = 12;
        band.colorSteerAngles[3] = -7;
        band.colorSteerAngles[4] = -12;
        band.colorEnabled = true;
        band.pwEnabled = true;
        band.pwFocusCount = 4;
        band.pwFocusDepths[0] = 3.0f;
        band.pwFocusDepths[1] = 6.0f;
        band.pwFocusDepths[2] = 12.0f;
        band.pwFocusDepths[3] = 20.0f;
        band.pwPrfCount = 8;
        System.arraycopy(new int[]{1250, 2000, 3200, 4000, 2500, 4000, 6400, 8000}, 0, band.pwPrfs, 0, 8);
        band.pwGateSize = 8;
        band.pwFrequency = 10.0f;
        band.pwSteerCount = 5;
        band.pwSteerAngles[0] = 0;
        band.pwSteerAngles[1] = 7;
        band.pwSteerAngles[2] = 12;
        band.pwSteerAngles[3] = -7;
        band.pwSteerAngles[4] = -12;
        band.levelCount = 3;
        band.levels[0] = 255;
        band.levels[1] = 128;
        band.levels[2] = 64;

        BaseSettings.HarmonicConfig harmonic = new BaseSettings.HarmonicConfig();
        harmonic.lineCount = 256;
        harmonic.colorLineCount = 128;
        harmonic.colorSampleCount = 32;
        harmonic.pwLineCount = 128;
        harmonic.pwSampleCount = 32;

        BaseSettings settings = new BaseSettings();
        settings.signal = signal;
        settings.signalEnabled = true;
        settings.channel = channel;
        settings.channelEnabled = true;
        settings.band = band;
        settings.bandEnabled = true;
        settings.harmonic = harmonic;
        settings.harmonicEnabled = true;
        ProbeConfig2 profile = settings.build(key);

        // COMPOUND may be absent. When its visible item exists it must be a CompoundScanItem, or
        // the cast throws ClassCastException.
        ScanItem compound = (ScanItem) profile.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());
        if (compound != null && compound.resolveVisible() != null) {
            ((CompoundScanItem) compound.resolveVisible()).setFlagAndNotify(true);
        }

        FrameProcessor imageFeature = new FrameProcessor();
        ModeTable2 modes = new ModeTable2();
        // B and BM use 256 lines, which matches harmonic.lineCount, because chain2 handles those
        // modes. The other modes use signal.lineCount (128) with 32.
        modes.addMode(Setting.ScanMode.MODE_B.toString(), signal.sampleCount, 256, 0);
        modes.addMode(Setting.ScanMode.MODE_BM.toString(), signal.sampleCount, 256, 0);
        modes.addMode(Setting.ScanMode.MODE_BC.toString(), signal.sampleCount, signal.lineCount, 32);
        modes.addMode(Setting.ScanMode.MODE_BP.toString(), signal.sampleCount, signal.lineCount, 32);
        modes.addMode(Setting.ScanMode.MODE_BD.toString(), signal.sampleCount, signal.lineCount, 32);
        imageFeature.imageSource = modes;

        LinkConfig linkConfig = new LinkConfig();
        linkConfig.lanes = 2;
        linkConfig.channels = 2;
        linkConfig.configure(false, -1);
        linkConfig.bypass = false;
        imageFeature.spectrumSource = CompounderFactory.create(linkConfig);
        imageFeature.colorSource = SignalTransformer.create(linkConfig);
        imageFeature.pwSource = new BlockDataBuffer();
        imageFeature.dopplerOverlay = new SettingsPacketBuilder();
        imageFeature.scanConverter = new Buffers.AveragingFilter(1);

        MasterCompounder compounder = new MasterCompounder();
        float[] chainGains = new float[4];
        for (int i = 0; i < 4; i++) {
            // For the four rates this gives 0.01925, 0.0385, about 0.05775 and 0.077.
            chainGains[i] = (float) (770000.0 / signal.sampleRates[i]);
        }
        MultiBandProcessor chain = new MultiBandProcessor(signal.lineCount, signal.sampleCount, signal.radius, signal.scanAngle, 7.0f, chainGains, 0.4f);
        MultiBandProcessor chain2 = new MultiBandProcessor(harmonic.lineCount, signal.sampleCount, signal.radius, signal.scanAngle, 7.0f, chainGains, 0.4f);
        compounder.registerDefault(chain);
        // chain2 differs from chain only in its line count. B and BM are routed to it, and every
        // other mode falls back to the default chain.
        compounder.register(chain2, Setting.ScanMode.MODE_B.toString());
        compounder.register(chain2, Setting.ScanMode.MODE_BM.toString());
        imageFeature.processor = compounder;
        profile.profile = imageFeature;
        return profile;
    }

    /**
     * channelIndex is ignored. Mode 144 gives +7, mode 160 gives -7, and any other mode gives 0.
     */
    static class ModeOffset implements GainFunction {
        @Override
        public float gainAt(int channelIndex, int mode) {
            if (mode == 144) {
                return 7.0f;
            } else if (mode == 160) {
                return -7.0f;
            } else {
                return 0.0f;
            }
        }
    }
}
