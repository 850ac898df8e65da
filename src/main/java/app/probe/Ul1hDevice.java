package app.probe;

import java.util.ArrayList;
import java.util.List;

class Ul1hDevice extends BaseDevice {

    /**
     * Expects a space followed by at least two more characters. The character right after the
     * space becomes letter, and everything from two past it forms the display name. For "dev
     * k_17", spacePos is 3, letter is 'k' and displayName is "ULC17". With no space, spacePos is
     * -1 and parsing starts at index 0.
     */
    Ul1hDevice(String devStr) {
        int spacePos = devStr.indexOf(" ");
        displayName = "ULC" + devStr.substring(spacePos + 2 + 1);
        displayName = displayName.toUpperCase();
        model = "UL-1H";

        letter = devStr.charAt(spacePos + 1);
        // rawName must be set before buildChain, which parses it for the channel set.
        rawName = devStr;

        // The session name joins the probe type, the device suffix and the default transducer with
        // dots.
        ProbeNode session = createSession(ProbeType.PROBE_WIFI.toString()
                + "." + getSuffix()
                + "." + ChainSlot.TRANS_DEFAULT.toString());

        // probes must be filled before buildChain runs, since buildChain passes the list on and
        // reads the first entry's config.
        probes = new ArrayList<>();
        probes.add(session);

        graph = buildChain();
    }

    @Override
    public Channel openConnection(MessageCodec factory) {
        // Each connection gets its own node graph from a fresh buildChain call, so its settings
        // nodes are distinct objects from those held in graph.
        UltrasoundDevice device = new UltrasoundDevice(factory);
        device.setSettingsManager(ItemRegistry.forPipeline(buildChain()));
        device.setDataPipe(ProfileFactory.create());
        device.device = this;
        return device;
    }

    @Override
    public MessageCodec createProtocol() {
        return new CodecDefault();
    }

    /**
     * Requires a non-empty probes list; only the first session's config is collected.
     */
    public NodeGraph buildChain() {
        ScanItem intentSetting = new BeamformerFrontEnd(false, false, probes, 0);
        ChainCollector intentObserver = new ChainCollector();
        intentSetting.addObserver(intentObserver);

        intentObserver.collect(probes.get(0).config, ChainSlot.TRANS_DEFAULT.toString());
        LiveSwitch modeSwitch = new LiveSwitch(true, true, false);
        ChannelSet userModeSetting = new ChannelSet(true, false,
                Setting.WifiModule.WIFI_MODUAL_BM23.toString(),
                parseSpec(rawName));

        return NodeGraph.fromNodes(userModeSetting, modeSwitch, intentSetting);
    }

    ProbeNode createSession(String name) {
        // The profile name is the session name with the default scan mode appended after a dot.
        String profileName = name + "." + ProbeConfig2.ScanMode.DEFAULT.toString();
        ProbeConfig2 config = buildProfile(profileName);
        NodeGraph scanChain = config.config;

        List<ProbeConfig2> profileList = new ArrayList<>();
        profileList.add(config);
        ScanItem chainSetter = new ChainProcessor(false, false, profileList, false);

        ChainLinker chainLinker = new ChainLinker();
        chainLinker.link(scanChain, ProbeConfig2.ScanMode.DEFAULT.toString());
        chainSetter.addObserver(chainLinker);

        NodeGraph graph = NodeGraph.fromNodes(chainSetter);

        return new ProbeNode(name, graph, config);
    }

    ProbeConfig2 buildProfile(String profileName) {
        BaseSettings.SignalConfig signalConfig = new BaseSettings.SignalConfig();
        signalConfig.prf = 100000;
        signalConfig.gain = GainUtil.convert(38.4f);
        signalConfig.sampleRate = 38.4f;
        signalConfig.enabled = true;
        signalConfig.lines = 128;
        signalConfig.samples = 512;
        signalConfig.txFreqs[0] = 20000000;
        signalConfig.txFreqs[1] = 10000000;
        signalConfig.txFreqs[2] = 6666666.5f;
        signalConfig.txFreqs[3] = 4000000;
        signalConfig.txCycles[0] = 502;
        signalConfig.txCycles[1] = 502;
        signalConfig.txCycles[2] = 502;
        signalConfig.txCycles[3] = 502;
        signalConfig.depthSteps[0] = 20;
        signalConfig.depthSteps[1] = 40;
        signalConfig.depthSteps[2] = 60;
        signalConfig.depthSteps[3] = 100;
        signalConfig.maxFreq = 40000000;
        signalConfig.txPulses[0] = 2;
        signalConfig.txPulses[1] = 4;
        signalConfig.txPulses[2] = 6;
        signalConfig.txPulses[3] = 10;
        signalConfig.table = new LookupTableBuilder(5).build();

        BaseSettings.ChannelConfig channelConfig = new BaseSettings.ChannelConfig();
        channelConfig.mode = 0;
        channelConfig.count = 2;
        channelConfig.txGains[0][0] = 6;
        channelConfig.txGains[0][1] = 15;
        channelConfig.txGains[1][0] = 9;
        channelConfig.txGains[1][1] = 20;
        channelConfig.txGains[2][0] = 12;
        channelConfig.txGains[2][1] = 25;
        channelConfig.txGains[3][0] = 15;
        channelConfig.txGains[3][1] = 30;

        channelConfig.rxCount = 2;
        channelConfig.rxGains[0][0] = 4;
        channelConfig.rxGains[0][1] = 9;
        channelConfig.rxGains[1][0] = 9;
        channelConfig.rxGains[1][1] = 15;
        channelConfig.rxGains[2][0] = 9;
        channelConfig.rxGains[2][1] = 20;
        channelConfig.rxGains[3][0] = 12;
        channelConfig.rxGains[3][1] = 25;
        channelConfig.lowGain = 7.5f;
        channelConfig.highGain = 10;

        BaseSettings.BandConfig bandConfig = new BaseSettings.BandConfig();
        bandConfig.index = 0;
        bandConfig.bandCount = 4;
        bandConfig.cutoffs[0] = 6;
        bandConfig.cutoffs[1] = 12;
        bandConfig.cutoffs[2] = 20;
        bandConfig.cutoffs[3] = 25;
        bandConfig.order = 10;
        bandConfig.taps = 16;
        // Derived from the sample count: 512 / 2 = 256. Changing samples changes this too.
        bandConfig.decimation = signalConfig.samples / 2;
        bandConfig.bins = 16;
        bandConfig.fftSize = 64;
        bandConfig.stages = 4;
        bandConfig.freqs[0] = 1250;
        bandConfig.freqs[1] = 2000;
        bandConfig.freqs[2] = 3200;
        bandConfig.freqs[3] = 4000;
        bandConfig.threshold = 5;
        bandConfig.windows = 4;
        bandConfig.weights[0] = 5.0f;
        bandConfig.weights[1] = 5.0f;
        bandConfig.weights[2] = 5.0f;
        bandConfig.weights[3] = 4.4f;
        bandConfig.phases = 16;
        bandConfig.levels = 5;
        bandConfig.offsets[0] = 0;
        bandConfig.offsets[1] = 7;
        bandConfig.offsets[2] = 12;
        bandConfig.offsets[3] = -7;
        bandConfig.offsets[4] = -12;
        bandConfig.sectors = 4;
        bandConfig.sectorGains[0] = 6.0f;
        bandConfig.sectorGains[1] = 12.0f;
        bandConfig.sectorGains[2] = 20.0f;
        bandConfig.sectorGains[3] = 25.0f;
        bandConfig.sectorCount = 8;
        bandConfig.altFreqs[0] = 1250;
        bandConfig.altFreqs[1] = 2000;
        bandConfig.altFreqs[2] = 3200;
        bandConfig.altFreqs[3] = 4000;
        bandConfig.altFreqs[4] = 2500;
        bandConfig.altFreqs[5] = 4000;
        bandConfig.altFreqs[6] = 6400;
        bandConfig.altFreqs[7] = 8000;
        bandConfig.altCount = 8;
        bandConfig.altThreshold = 5.0f;

        bandConfig.altWindows = 4;
        bandConfig.altWeights[0] = 5.0f;
        bandConfig.altWeights[1] = 5.0f;
        bandConfig.altWeights[2] = 5.0f;
        bandConfig.altWeights[3] = 4.4f;

        bandConfig.altPhases = 5;
        bandConfig.altOffsets[0] = 0;
        bandConfig.altOffsets[1] = 7;
        bandConfig.altOffsets[2] = 12;
        bandConfig.altOffsets[3] = -7;
        bandConfig.altOffsets[4] = -12;
        bandConfig.altLevels = 3;

        bandConfig.masks[0] = 0xff;
        bandConfig.masks[1] = 0x80;
        bandConfig.masks[2] = 0x40;
        bandConfig.useDecimation = true;
        bandConfig.useWindows = true;

        BaseSettings settings = new BaseSettings();
        settings.signal = signalConfig;
        settings.signalEnabled = true;
        settings.channel = channelConfig;
        settings.channelEnabled = true;
        settings.band = bandConfig;
        settings.bandEnabled = true;

        ProbeConfig2 profile = settings.build(profileName);
        ScanItem compound = (ScanItem) profile.config.nodesByKey.get(
                Setting.ImageFeature.COMPOUND.toString());
        // The compound item is looked up by key in the built graph and flagged only when it exists
        // and resolves to a visible item. That resolved item must be a CompoundScanItem or the
        // cast fails.
        if (compound != null && compound.resolveVisible() != null) {
            ((CompoundScanItem) compound.resolveVisible()).setFlagAndNotify(true);
        }

        FrameProcessor processor = new FrameProcessor();
        // Takes the same samples and lines as the signal config, so the image source matches the
        // acquisition size, 512 by 128.
        processor.imageSource = ModeTable2.create(
                signalConfig.samples,
                signalConfig.lines,
                32);
        LinkConfig processorConfig = new LinkConfig();
        processorConfig.mode = 2;
        processorConfig.inverted = false;
        processorConfig.enabled = true;
        // Both sources are built from the same LinkConfig object.
        processor.spectrumSource = CompounderFactory.create(processorConfig);
        processor.colorSource = SignalTransformer.create(processorConfig);
        processor.pwSource = new BlockDataBuffer();
        processor.dopplerOverlay = new SettingsPacketBuilder();
        processor.scanConverter = new imaging.BasicImageEnhancer(0);

        float[] frequencies = new float[4];
        for (int i = 0; i < 4; i++) {
            // The result is inverse to the transmit frequency: 770e3 / 20e6 = 0.0385, 770e3 / 10e6
            // = 0.077, 770e3 / 6666666.5 ≈ 0.1155 and 770e3 / 4e6 = 0.1925. Only the first four
            // txFreqs entries are used.
            frequencies[i] = (float) (770e3 / signalConfig.txFreqs[i]);
        }
        processor.processor = new MultiBandProcessor(
                signalConfig.lines,
                signalConfig.samples,
                signalConfig.prf,
                signalConfig.gain,
                7,
                frequencies,
                1);
        profile.profile = processor;

        return profile;
    }
}
