/*
 * Describes a USB probe device with one transducer and one scan configuration. The constructor
 * takes code and letter from the description, builds the single ProbeNode through createProbe and
 * createConfig, and then builds the settings graph through buildChain. createSession wraps a
 * freshly built graph and the USB response pipe in an UltrasoundDevice, and createStatus returns a
 * ProbeSession2 on a PresetTable socket. createConfig fills the signal, channel and band blocks,
 * builds the profile and attaches a FrameProcessor whose processor is one MultiBandProcessor.
 */
package app.probe;

import app.probe.AveragingFilter;

import java.util.ArrayList;
import java.util.List;

class UlpProbe extends BaseDevice {
    UlpProbe(String description) {
        // For "Probe A 12" the space is at 5, so code becomes "ULP12" and letter 'A'. Fewer than
        // two characters after the first space makes substring throw.
        int spaceIndex = description.indexOf(" ");
        this.code = ("ULP" + description.substring(spaceIndex + 3)).toUpperCase();
        this.model = "UL-1E";
        this.letter = description.charAt(spaceIndex + 1);
        this.name = description;
        // The key is PROBE_USB, the suffix and TRANS_DEFAULT joined by dots, and createProbe
        // appends the DEFAULT scan mode to it for the config.
        ProbeNode probe = this.createProbe(BaseDevice.ProbeType.PROBE_USB.toString() + "." + this.getSuffix() + "." + ChainSlot.TRANS_DEFAULT.toString());
        ArrayList probeList = new ArrayList();
        this.probes = probeList;
        probeList.add(probe);
        // buildChain reads probes.get(0), so probes must be filled before this call.
        this.pipeline = this.buildChain();
    }

    @Override
    public Channel createSession(MessageCodec cb) {
        UltrasoundDevice dev = new UltrasoundDevice(cb);
        // Each session gets a newly built graph rather than the pipeline field.
        dev.setSettingsManager(ItemRegistry.forPipeline(this.buildChain()));
        dev.setDataPipe(UsbResponseFactory.create());
        dev.device = this;
        return dev;
    }

    @Override
    public MessageCodec createStatus() {
        ProbeSession2 session = new ProbeSession2();
        session.attachSocket(new PresetTable());
        return session;
    }

    public NodeGraph buildChain() {
        // The ChainCollector observes the transducer sequence and is bound to the first probe's
        // config graph under TRANS_DEFAULT. The returned graph holds the channel set, the presence
        // toggle and the transducer in that order.
        ScanItem transducer = new ControlledSequence(false, false, this.probes, 0);
        ChainCollector collector = new ChainCollector();
        transducer.addObserver(collector);
        collector.attach(((ProbeNode)this.probes.get(0)).config, ChainSlot.TRANS_DEFAULT.toString());
        ToggleSetting presence = new ToggleSetting(true, true, false);
        return NodeGraph.fromNodes(new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(), BaseDevice.extractId(this.name)), presence, transducer);
    }

    ProbeNode createProbe(String key) {
        ProbeConfig2 config = this.createConfig(key + "." + ProbeConfig2.ScanMode.DEFAULT.toString());
        NodeGraph configChain = config.config;
        List configs = new ArrayList();
        configs.add(config);
        // This is a single-entry ChainProcessor whose observer, the linker, is bound to the
        // config's own graph under DEFAULT. The probe's graph contains only this switch.
        ScanItem pwSourceSwitch = new ChainProcessor(false, false, configs, false);
        ChainLinker linker = new ChainLinker();
        linker.attach(configChain, ProbeConfig2.ScanMode.DEFAULT.toString());
        pwSourceSwitch.addObserver(linker);
        NodeGraph graph = NodeGraph.fromNodes(pwSourceSwitch);
        return new ProbeNode(key, graph, config);
    }

    ProbeConfig2 createConfig(String key) {
        BaseSettings.SignalConfig signal = new BaseSettings.SignalConfig();
        signal.startX = 100000.0F;
        signal.startY = GainUtil.convert(33.6F);
        signal.enabled = true;
        signal.width = 160;
        signal.height = 512;
        // These four gains also drive the attenuation array built below.
        signal.gains[0] = 20000000.0F;
        signal.gains[1] = 1.0E7F;
        signal.gains[2] = 6666666.5F;
        signal.gains[3] = 5000000.0F;
        signal.levels[0] = 502;
        signal.levels[1] = 502;
        signal.levels[2] = 502;
        signal.levels[3] = 502;
        signal.scales[0] = 20.0F;
        signal.scales[1] = 40.0F;
        signal.scales[2] = 60.0F;
        signal.scales[3] = 80.0F;
        signal.rate = 4.0E7F;
        signal.delays[0] = 2;
        signal.delays[1] = 4;
        signal.delays[2] = 6;
        signal.delays[3] = 8;
        signal.values = new LookupTableBuilder(5).build();
        BaseSettings.ChannelConfig channel = new BaseSettings.ChannelConfig();
        channel.mode = 0;
        channel.count = 2;
        float[] row = channel.harmonicOffCurves[0];
        row[0] = 6.0F;
        row[1] = 15.0F;
        row = channel.harmonicOffCurves[1];
        row[0] = 9.0F;
        row[1] = 20.0F;
        row = channel.harmonicOffCurves[2];
        row[0] = 9.0F;
        row[1] = 25.0F;
        row = channel.harmonicOffCurves[3];
        row[0] = 9.0F;
        row[1] = 30.0F;
        channel.secondaryCount = 2;
        row = channel.harmonicOnCurves[0];
        row[0] = 6.0F;
        row[1] = 15.0F;
        row = channel.harmonicOnCurves[1];
        row[0] = 9.0F;
        row[1] = 20.0F;
        row = channel.harmonicOnCurves[2];
        row[0] = 9.0F;
        row[1] = 25.0F;
        row = channel.harmonicOnCurves[3];
        row[0] = 9.0F;
        row[1] = 30.0F;
        channel.threshold = 7.5F;
        channel.ratio = 10.0F;
        BaseSettings.BandConfig band = new BaseSettings.BandConfig();
        band.focusStart = 0;
        band.rows = 4;
        band.points[0] = 9.0F;
        band.points[1] = 15.0F;
        band.points[2] = 20.0F;
        band.points[3] = 30.0F;
        band.offsetA = 10;
        band.scaleA = 16;
        // Half the height: 512 / 2 = 256.
        band.scaleB = signal.height / 2;
        band.scaleC = 16;
        band.scaleD = 64;
        band.binCount = 4;
        band.binTable[0] = 1250;
        band.binTable[1] = 2000;
        band.binTable[2] = 3200;
        band.binTable[3] = 4000;
        band.speechLevel = 6.6666665F;
        band.stageCount = 16;
        band.valueCount = 1;
        band.valueList[0] = 0;
        band.rowCount = 4;
        band.rowValues[0] = 9.0F;
        band.rowValues[1] = 15.0F;
        band.rowValues[2] = 20.0F;
        band.rowValues[3] = 30.0F;
        band.channelCount = 4;
        band.channelRanges[0] = 1600;
        band.channelRanges[1] = 2500;
        band.channelRanges[2] = 4000;
        band.channelRanges[3] = 6400;
        band.channelScale = 8;
        band.focusDepth = 6.6666665F;
        band.pathCount = 1;
        band.pathAngles[0] = 0;
        band.depthCount = 3;
        band.weights[0] = 255;
        band.weights[1] = 128;
        band.weights[2] = 64;
        band.enabled = true;
        band.compressEnabled = true;
        ProfileBuilder builder = new ProfileBuilder();
        builder.signal = signal;
        builder.signalEnabled = true;
        builder.channel = channel;
        builder.extended = true;
        builder.band = band;
        builder.main = true;
        ProbeConfig2 config = builder.build(key);
        FrameProcessor frame = new FrameProcessor();
        // Height 512, width 160 and 32 size the image source.
        frame.imageSource = ModeTable2.create(signal.height, signal.width, 32);

        LinkConfig linkConfig = new LinkConfig();
        linkConfig.lanes = 2;
        linkConfig.compound = false;
        linkConfig.enabled = true;
        // Spectrum and colour sources are both created from the same two-lane LinkConfig with
        // compound off.
        frame.spectrumSource = CompounderFactory.create(linkConfig);
        frame.colorSource = SignalTransformer.create(linkConfig);
        frame.pwSource = new BlockDataBuffer();
        frame.dopplerOverlay = new FrameEncoder();
        frame.scanConverter = new AveragingFilter(0);
        float[] attenuation = new float[4];

        for (int i = 0; i < 4; ++i) {
            // 7.7E5 divided by each gain gives 0.0385, 0.077, about 0.1155 and 0.154.
            attenuation[i] = (float)(7.7E5D / (double)signal.gains[i]);
        }

        MultiBandProcessor bandProcessor = new MultiBandProcessor(signal.width, signal.height, signal.startX, signal.startY, 7.0F, attenuation, 1.0F);
        // A single processor sized by signal.width (160) handles every mode.
        frame.processor = bandProcessor;
        // The profile is attached only after the frame processor is fully assembled.
        config.profile = frame;
        return config;
    }
}
