/*
 * Describes one SH-2CS wireless device. The constructor takes a code and a letter from the name
 * string, builds a single probe, and then builds the device pipeline. createProbe calls
 * buildProfile for the DEFAULT scan mode and wraps the resulting ProbeConfig2 in a ChainProcessor.
 * A ChainLinker observer binds that processor to the profile's graph. buildPipeline chains a
 * ChannelSet, a LiveSwitch and a BeamformerFrontEnd that reads this.probes, so the probe list must
 * be filled first. createSession gives each session a newly built pipeline and a profile whose
 * gain function is ModeOffset.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

class Sh2csWifiDevice extends BaseDevice {

    /**
     * Expects ip to hold a space with at least two characters after it. The character right after
     * the space becomes the letter, and the text from two past the space forms the code. For "xy
     * A-12" the space is at index 2, so the letter is 'A' and the code is "WHP12". With no space,
     * indexOf gives -1, so the letter is the first character and the code takes the text from
     * index 2. A string too short for these indexes throws StringIndexOutOfBoundsException.
     */
    Sh2csWifiDevice(String ip) {
        int spaceIdx = ip.indexOf(" ");
        this.code = ("WHP" + ip.substring(spaceIdx + 3)).toUpperCase();
        this.model = "SH-2CS";
        this.letter = ip.charAt(spaceIdx + 1);
        this.name = ip;
        // The probe key joins the WiFi probe type, the device suffix and the TRANS_DEFAULT slot
        // with dots. buildPipeline later attaches the probe's graph under that same slot name.
        String probeKey = BaseDevice.ProbeType.PROBE_WIFI.toString() + "." + getSuffix() + "." +
                ChainSlot.TRANS_DEFAULT.toString();
        this.probes = new ArrayList<>();
        this.probes.add(createProbe(probeKey));
        this.pipeline = buildPipeline();
    }

    @Override
    public Channel createSession(MessageCodec codec) {
        // Each call builds a new pipeline graph for the settings registry instead of reusing
        // this.pipeline. The ProbeNodes in this.probes are still shared by every session.
        UltrasoundDevice dataIface = new UltrasoundDevice(codec);
        dataIface.setSettingsManager(ItemRegistry.forPipeline(buildPipeline()));
        ConfigHolder profile = ProfileFactory.create();
        profile.gainFunction = new ModeOffset();
        dataIface.setDataPipe(profile);
        dataIface.device = this;
        return dataIface;
    }

    @Override
    protected MessageCodec createStatus() {
        return new CodecDefault();
    }

    /**
     * The collector observes the beamformer and is bound to the first probe's graph under
     * TRANS_DEFAULT. this.probes must therefore hold a ProbeNode at index 0, or get(0) or the cast
     * throws.
     */
    public NodeGraph buildPipeline() {
        BeamformerFrontEnd beamformer = new BeamformerFrontEnd(false, false, this.probes, 0);
        ChainCollector collector = new ChainCollector();
        beamformer.addObserver(collector);
        collector.attach(((ProbeNode) this.probes.get(0)).config, ChainSlot.TRANS_DEFAULT.toString());

        LiveSwitch pwGate = new LiveSwitch(true, true, false);
        return NodeGraph.fromNodes(
                new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(), BaseDevice.extractId(name)),
                pwGate,
                beamformer);
    }

    /**
     * Builds the DEFAULT-mode profile and hands it to a ChainProcessor as a one-element list. A
     * ChainLinker observer maps the DEFAULT mode name to the profile's graph. The single-node
     * graph and the profile become the ProbeNode stored under configKey.
     */
    ProbeNode createProbe(String configKey) {
        ProbeConfig2 profile = buildProfile(configKey + "." + ProbeConfig2.ScanMode.DEFAULT.toString());
        NodeGraph profileGraph = profile.config;
        List<ProbeConfig2> profiles = new ArrayList<>();
        profiles.add(profile);
        ChainProcessor clock = new ChainProcessor(false, false, profiles, false);
        ChainLinker linkStage = new ChainLinker();
        linkStage.attach(profileGraph, ProbeConfig2.ScanMode.DEFAULT.toString());
        clock.addObserver(linkStage);

        NodeGraph graph = NodeGraph.fromNodes(clock);
        return new ProbeNode(configKey, graph, profile);
    }

    /**
     * Fills the signal, channel, band and harmonic settings with fixed values and builds a
     * ProbeConfig2 under key. It then sets that profile's FrameProcessor with the mode table and
     * compounder below. The four-entry arrays are copied into arrays the settings objects already
     * hold, so each needs room for at least four elements.
     */
    ProbeConfig2 buildProfile(String key) {
        BaseSettings.SignalConfig signal = new BaseSettings.SignalConfig();
        signal.startX = 10.0E4f;
        signal.startY = GainUtil.convert(19.2f);
        signal.enabled = true;
        signal.clockMhz = 19.2f;
        signal.width = 128;
        signal.height = 512;
        System.arraycopy(new float[]{4.0E7f, 2.0E7f, 1.3333333E7f, 1.0E7f}, 0, signal.gains, 0, 4);
        System.arraycopy(new int[]{502, 502, 502, 502}, 0, signal.levels, 0, 4);
        System.arraycopy(new float[]{10.0f, 20.0f, 30.0f, 40.0f}, 0, signal.scales, 0, 4);
        signal.rate = 8.0E7f;
        System.arraycopy(new int[]{2, 4, 6, 8}, 0, signal.delays, 0, 4);
        signal.values = new LookupTableBuilder(5).build();

        BaseSettings.ChannelConfig channel = new BaseSettings.ChannelConfig();
        channel.mode = 0;
        channel.count = 1;
        channel.harmonicOffCurves[0][0] = 3.0f;
        channel.harmonicOffCurves[1][0] = 6.0f;
        channel.harmonicOffCurves[2][0] = 12.0f;
        channel.harmonicOffCurves[3][0] = 20.0f;
        channel.secondaryCount = 1;
        channel.harmonicOnCurves[0][0] = 3.0f;
        channel.harmonicOnCurves[1][0] = 6.0f;
        channel.harmonicOnCurves[2][0] = 12.0f;
        channel.harmonicOnCurves[3][0] = 20.0f;
        channel.threshold = 16.0f;
        channel.ratio = 20.0f;
        channel.selectMode = 3;
        System.arraycopy(new int[]{0, 7, -7}, 0, channel.selectList, 0, 3);

        BaseSettings.BandConfig band = new BaseSettings.BandConfig();
        band.focusStart = 0;
        band.rows = 4;
        band.points[0] = 3.0f;
        band.points[1] = 6.0f;
        band.points[2] = 12.0f;
        band.points[3] = 20.0f;
        band.offsetA = 10;
        band.scaleA = 16;
        band.scaleB = 256;
        band.scaleC = 16;
        band.scaleD = 64;
        band.binCount = 4;
        band.binTable[0] = 1000;
        band.binTable[1] = 1600;
        band.binTable[2] = 2500;
        band.binTable[3] = 4000;
        band.speechLevel = 10.0f;
        band.stageCount = 16;
        band.valueCount = 5;
        band.valueList[0] = 0;
        band.valueList[1] = 7;
        band.valueList[2] = 12;
        band.valueList[3] = -7;
        band.valueList[4] = -12;
        band.enabled = true;
        band.compressEnabled = true;
        band.rowCount = 4;
        band.rowValues[0] = 3.0f;
        band.rowValues[1] = 6.0f;
        band.rowValues[2] = 12.0f;
        band.rowValues[3] = 20.0f;
        band.channelCount = 8;
        System.arraycopy(new int[]{1250, 2000, 3200, 4000, 2500, 4000, 6400, 8000}, 0, band.channelRanges, 0, 8);
        band.channelScale = 8;
        band.focusDepth = 10.0f;
        band.pathCount = 5;
        band.pathAngles[0] = 0;
        band.pathAngles[1] = 7;
        band.pathAngles[2] = 12;
        band.pathAngles[3] = -7;
        band.pathAngles[4] = -12;
        band.depthCount = 3;
        band.weights[0] = 255;
        band.weights[1] = 128;
        band.weights[2] = 64;

        BaseSettings.HarmonicConfig harmonic = new BaseSettings.HarmonicConfig();
        harmonic.baseFreq = 256;
        harmonic.harmonicFreq = 128;
        harmonic.step = 32;
        harmonic.pulseFreq = 128;
        harmonic.powerStep = 32;

        BaseSettings settings = new ProfileBuilder();
        settings.signal = signal;
        settings.signalEnabled = true;
        settings.channel = channel;
        settings.extended = true;
        settings.band = band;
        settings.main = true;
        settings.harmonic = harmonic;
        settings.noiseFlag = true;
        ProbeConfig2 profile = settings.build(key);

        // The COMPOUND node may be absent. Its flag is set only when both the node and its visible
        // resolution are non-null. Any node stored under that key must be a ScanItem, or the cast
        // throws ClassCastException.
        ScanItem compound = (ScanItem) profile.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());
        if (compound != null && compound.resolveVisible() != null) {
            ((CompoundScanItem) compound.resolveVisible()).setFlagAndNotify(true);
        }

        FrameProcessor imageFeature = new FrameProcessor();
        ModeTable2 modes = new ModeTable2();
        // B and BM use 256 lines, which matches harmonic.baseFreq, because chain2 handles those
        // modes. The other modes use signal.width (128) with 32.
        modes.addMode(Setting.ScanMode.MODE_B.toString(), signal.height, 256, 0);
        modes.addMode(Setting.ScanMode.MODE_BM.toString(), signal.height, 256, 0);
        modes.addMode(Setting.ScanMode.MODE_BC.toString(), signal.height, signal.width, 32);
        modes.addMode(Setting.ScanMode.MODE_BP.toString(), signal.height, signal.width, 32);
        modes.addMode(Setting.ScanMode.MODE_BD.toString(), signal.height, signal.width, 32);
        imageFeature.imageSource = modes;

        LinkConfig linkConfig = new LinkConfig();
        linkConfig.lanes = 2;
        linkConfig.channels = 2;
        linkConfig.configure(false, -1);
        linkConfig.enabled = false;
        imageFeature.spectrumSource = CompounderFactory.create(linkConfig);
        imageFeature.colorSource = SignalTransformer.create(linkConfig);
        imageFeature.pwSource = new BlockDataBuffer();
        imageFeature.dopplerOverlay = new SettingsPacketBuilder();
        imageFeature.scanConverter = new AveragingFilter(1);

        MasterCompounder compounder = new MasterCompounder();
        float[] chainGains = new float[4];
        // Each chain gain is 770000 divided by the matching signal gain: 4.0E7 gives 0.01925,
        // 2.0E7 gives 0.0385 and 1.0E7 gives 0.077.
        for (int i = 0; i < 4; i++) {
            chainGains[i] = (float) (770000.0 / signal.gains[i]);
        }
        MultiBandProcessor chain = new MultiBandProcessor(signal.width, signal.height, signal.startX, signal.startY, 7.0f, chainGains, 0.4f);
        MultiBandProcessor chain2 = new MultiBandProcessor(harmonic.baseFreq, signal.height, signal.startX, signal.startY, 7.0f, chainGains, 0.4f);
        // chain serves every mode not registered below, while chain2 serves exactly MODE_B and
        // MODE_BM. A mode added to the table falls back to chain unless it is also registered
        // here.
        compounder.registerDefault(chain);
        compounder.register(chain2, Setting.ScanMode.MODE_B.toString());
        compounder.register(chain2, Setting.ScanMode.MODE_BM.toString());
        imageFeature.processor = compounder;
        profile.profile = imageFeature;
        return profile;
    }

    /**
     * Returns 7 for mode 144, -7 for mode 160 and 0 for any other mode. channelIndex never affects
     * the result.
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
