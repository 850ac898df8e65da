/*
 * Configures one probe model with a single hard-coded scan profile. The constructor parses the
 * device string, builds one ProbeNode through createSession(String) and buildProfile, and then
 * builds the top-level setting chain over it. buildProfile also wires a FrameProcessor with its
 * image source, color, power and PW stages, enhancer and a fixed MultiBandProcessor, and stores it
 * as the profile's processor. Each channel from createSession(MessageCodec) gets its own settings
 * graph from a fresh buildChain call.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

class Ul1hDevice extends BaseDevice {

    Ul1hDevice(String devStr) {
        // Trace for a device string such as "Probe A-5f3": spacePos is 5, letter is the character
        // at 6, 'A', and code is "ULC" plus the text from index 8, uppercased, giving "ULC5F3".
        // With no space, spacePos is -1, so code takes the text from index 2 and letter is the
        // first character.
        int spacePos = devStr.indexOf(" ");
        code = "ULC" + devStr.substring(spacePos + 2 + 1);
        code = code.toUpperCase();
        model = "UL-1H";

        letter = devStr.charAt(spacePos + 1);
        this.name = devStr;

        // The session name joins the probe type, the suffix and the default slot with dots;
        // createSession then appends the default scan mode to form the profile name.
        ProbeNode session = createSession(ProbeType.PROBE_WIFI.toString()
                + "." + getSuffix()
                + "." + ChainSlot.TRANS_DEFAULT.toString());

        // probes must hold the session before buildChain runs, since buildChain reads the first
        // entry's config.
        probes = new ArrayList<>();
        probes.add(session);

        pipeline = buildChain();
    }

    @Override
    public Channel createSession(MessageCodec factory) {
        UltrasoundDevice device = new UltrasoundDevice(factory);
        // A fresh chain per channel means channels do not share setting nodes with pipeline or
        // with each other.
        device.setSettingsManager(ItemRegistry.forPipeline(buildChain()));
        device.setDataPipe(ProfileFactory.create());
        device.device = this;
        return device;
    }

    @Override
    public MessageCodec createStatus() {
        // Returns a new codec on every call.
        return new CodecDefault();
    }

    public NodeGraph buildChain() {
        ScanItem intentSetting = new BeamformerFrontEnd(false, false, probes, 0);
        ChainCollector intentObserver = new ChainCollector();
        // The collector observes the front-end setting and is bound to the first probe's config
        // under the default slot key.
        intentSetting.addObserver(intentObserver);

        intentObserver.attach(probes.get(0).config, ChainSlot.TRANS_DEFAULT.toString());
        LiveSwitch modeSwitch = new LiveSwitch(true, true, false);
        ChannelSet userModeSetting = new ChannelSet(true, false,
                Setting.WifiModule.WIFI_MODUAL_BM23.toString(),
                extractId(this.name));

        return NodeGraph.fromNodes(userModeSetting, modeSwitch, intentSetting);
    }

    ProbeNode createSession(String name) {
        String profileName = name + "." + ProbeConfig2.ScanMode.DEFAULT.toString();
        ProbeConfig2 config = buildProfile(profileName);
        NodeGraph scanChain = config.config;

        List<ProbeConfig2> profileList = new ArrayList<>();
        profileList.add(config);
        // A one-entry profile list, so the chain processor has only this profile to choose from.
        ScanItem chainSetter = new ChainProcessor(false, false, profileList, false);

        ChainLinker chainLinker = new ChainLinker();
        chainLinker.attach(scanChain, ProbeConfig2.ScanMode.DEFAULT.toString());
        // The linker maps the profile's scan chain under the default mode key and observes the
        // chain processor.
        chainSetter.addObserver(chainLinker);

        NodeGraph graph = NodeGraph.fromNodes(chainSetter);

        return new ProbeNode(name, graph, config);
    }

    ProbeConfig2 buildProfile(String profileName) {
        BaseSettings.SignalConfig signalConfig = new BaseSettings.SignalConfig();
        // Fixed profile values; the gains, levels, scales and delays arrays are each filled at
        // indices 0 to 3.
        signalConfig.startX = 100000;
        signalConfig.startY = GainUtil.convert(38.4f);
        signalConfig.clockMhz = 38.4f;
        signalConfig.enabled = true;
        signalConfig.width = 128;
        signalConfig.height = 512;
        signalConfig.gains[0] = 20000000;
        signalConfig.gains[1] = 10000000;
        signalConfig.gains[2] = 6666666.5f;
        signalConfig.gains[3] = 4000000;
        signalConfig.levels[0] = 502;
        signalConfig.levels[1] = 502;
        signalConfig.levels[2] = 502;
        signalConfig.levels[3] = 502;
        signalConfig.scales[0] = 20;
        signalConfig.scales[1] = 40;
        signalConfig.scales[2] = 60;
        signalConfig.scales[3] = 100;
        signalConfig.rate = 40000000;
        signalConfig.delays[0] = 2;
        signalConfig.delays[1] = 4;
        signalConfig.delays[2] = 6;
        signalConfig.delays[3] = 10;
        signalConfig.values = new LookupTableBuilder(5).build();

        BaseSettings.ChannelConfig channelConfig = new BaseSettings.ChannelConfig();
        channelConfig.mode = 0;
        channelConfig.count = 2;
        channelConfig.harmonicOffCurves[0][0] = 6;
        channelConfig.harmonicOffCurves[0][1] = 15;
        channelConfig.harmonicOffCurves[1][0] = 9;
        channelConfig.harmonicOffCurves[1][1] = 20;
        channelConfig.harmonicOffCurves[2][0] = 12;
        channelConfig.harmonicOffCurves[2][1] = 25;
        channelConfig.harmonicOffCurves[3][0] = 15;
        channelConfig.harmonicOffCurves[3][1] = 30;

        channelConfig.secondaryCount = 2;
        channelConfig.harmonicOnCurves[0][0] = 4;
        channelConfig.harmonicOnCurves[0][1] = 9;
        channelConfig.harmonicOnCurves[1][0] = 9;
        channelConfig.harmonicOnCurves[1][1] = 15;
        channelConfig.harmonicOnCurves[2][0] = 9;
        channelConfig.harmonicOnCurves[2][1] = 20;
        channelConfig.harmonicOnCurves[3][0] = 12;
        channelConfig.harmonicOnCurves[3][1] = 25;
        channelConfig.ratio = 7.5f;
        channelConfig.selectMode = 10;

        BaseSettings.BandConfig bandConfig = new BaseSettings.BandConfig();
        bandConfig.focusStart = 0;
        // rows, binCount, filterOrder, valueCount, rowCount, channelCount, sampleCount and
        // pathCount each equal the number of array entries filled right after them; depthCount 3
        // is followed by three weights.
        bandConfig.rows = 4;
        bandConfig.points[0] = 6;
        bandConfig.points[1] = 12;
        bandConfig.points[2] = 20;
        bandConfig.points[3] = 25;
        bandConfig.offsetA = 10;
        bandConfig.scaleA = 16;
        // Half the signal height: 512 / 2 = 256.
        bandConfig.scaleB = signalConfig.height / 2;
        bandConfig.scaleC = 16;
        bandConfig.scaleD = 64;
        bandConfig.binCount = 4;
        bandConfig.binTable[0] = 1250;
        bandConfig.binTable[1] = 2000;
        bandConfig.binTable[2] = 3200;
        bandConfig.binTable[3] = 4000;
        bandConfig.speechLevel = 5;
        bandConfig.filterOrder = 4;
        bandConfig.filterWeights[0] = 5.0f;
        bandConfig.filterWeights[1] = 5.0f;
        bandConfig.filterWeights[2] = 5.0f;
        bandConfig.filterWeights[3] = 4.4f;
        bandConfig.stageCount = 16;
        bandConfig.valueCount = 5;
        bandConfig.valueList[0] = 0;
        bandConfig.valueList[1] = 7;
        bandConfig.valueList[2] = 12;
        bandConfig.valueList[3] = -7;
        bandConfig.valueList[4] = -12;
        bandConfig.rowCount = 4;
        bandConfig.rowValues[0] = 6.0f;
        bandConfig.rowValues[1] = 12.0f;
        bandConfig.rowValues[2] = 20.0f;
        bandConfig.rowValues[3] = 25.0f;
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
        bandConfig.focusDepth = 5.0f;

        bandConfig.sampleCount = 4;
        bandConfig.samples[0] = 5.0f;
        bandConfig.samples[1] = 5.0f;
        bandConfig.samples[2] = 5.0f;
        bandConfig.samples[3] = 4.4f;

        bandConfig.pathCount = 5;
        bandConfig.pathAngles[0] = 0;
        bandConfig.pathAngles[1] = 7;
        bandConfig.pathAngles[2] = 12;
        bandConfig.pathAngles[3] = -7;
        bandConfig.pathAngles[4] = -12;
        bandConfig.depthCount = 3;

        bandConfig.weights[0] = 0xff;
        bandConfig.weights[1] = 0x80;
        bandConfig.weights[2] = 0x40;
        bandConfig.enabled = true;
        bandConfig.compressEnabled = true;

        BaseSettings settings = new ProfileBuilder();
        settings.signal = signalConfig;
        settings.signalEnabled = true;
        settings.channel = channelConfig;
        settings.extended = true;
        settings.band = bandConfig;
        settings.main = true;

        ProbeConfig2 profile = settings.build(profileName);
        // If the profile has a visible COMPOUND node, its flag is switched on and observers are
        // notified; a profile without one is left as is.
        ScanItem compound = (ScanItem) profile.config.nodesByKey.get(
                Setting.ImageFeature.COMPOUND.toString());
        if (compound != null && compound.resolveVisible() != null) {
            ((CompoundScanItem) compound.resolveVisible()).setFlagAndNotify(true);
        }

        FrameProcessor processor = new FrameProcessor();
        // Height is passed before width, 512 then 128.
        processor.imageSource = ModeTable2.create(
                signalConfig.height,
                signalConfig.width,
                32);
        LinkConfig processorConfig = new LinkConfig();
        // One LinkConfig, two lanes with compounding off, configures both the spectrum and the
        // color stages.
        processorConfig.lanes = 2;
        processorConfig.compound = false;
        processorConfig.enabled = true;
        processor.spectrumSource = CompounderFactory.create(processorConfig);
        processor.colorSource = SignalTransformer.create(processorConfig);
        processor.pwSource = new BlockDataBuffer();
        processor.dopplerOverlay = new SettingsPacketBuilder();
        processor.scanConverter = new AveragingFilter(0);

        float[] frequencies = new float[4];
        // Each frequency is 770e3 divided by the matching gain: 770000 / 20000000 = 0.0385, 770000
        // / 10000000 = 0.077, and 770000 / 4000000 = 0.1925.
        for (int i = 0; i < 4; i++) {
            frequencies[i] = (float) (770e3 / signalConfig.gains[i]);
        }
        // Assigned directly while processorFactory stays null, so handleResponse never replaces
        // this processor when the mode changes.
        processor.processor = new MultiBandProcessor(
                signalConfig.width,
                signalConfig.height,
                signalConfig.startX,
                signalConfig.startY,
                7,
                frequencies,
                1);
        // postProcess and renderer keep their defaults for this profile.
        profile.profile = processor;

        return profile;
    }
}
