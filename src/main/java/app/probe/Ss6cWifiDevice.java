package app.probe;

import app.probe.AveragingFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * SS-6C device on the Wi-Fi link. It has a single TRANS_A probe, and it has no color settings, no
 * multi-band processor and no session gain function.
 */
public class Ss6cWifiDevice extends BaseDevice
{

    public Ss6cWifiDevice(String str)
    {
        // Same name layout as the SH-2C device, but with a "WAP" prefix and no upper-casing. For
        // example, "name A-123" gives "WAP123" and letter 'A'.
        int lastIndex = str.indexOf(" ");
        this.displayName = ("WAP" + str.substring(lastIndex + 3));
        this.model = "SS-6C";
        this.letter = str.charAt(lastIndex + 1);
        this.rawName = str;
        ProbeNode probeNode = createProbe(BaseDevice.ProbeType.PROBE_WIFI.toString() + "." + getId() + "." + ChainSlot.TRANS_A.toString());
        this.probes = new ArrayList<ProbeNode>();
        this.probes.add(probeNode);
        // buildPipeline reads probes.get(0), so it runs only after the list holds the probe.
        this.pipeline = buildPipeline();
    }

    private ProbeConfig2 createChannel(String deviceProbeTrans)
    {
        ImageConfig.RadioParams radioParams = new ImageConfig.RadioParams();

        radioParams.rate = 60.0F;
        radioParams.txGain = 1.0471976F;
        radioParams.enabled = false;
        radioParams.lineCount = 128;
        radioParams.sampleCount = 512;
        // freqs[i] equals scale / taps[i]: 4e7/9 is about 4444444.5, 4e7/16 = 2.5e6, 4e7/24 is
        // about 1666666.6, and 4e7/30 is about 1333333.4.
        radioParams.freqs[0] = 4444444.5F;
        radioParams.freqs[1] = 2500000.0F;
        radioParams.freqs[2] = 1666666.6F;
        radioParams.freqs[3] = 1333333.4F;
        radioParams.divisors[0] = 512;
        radioParams.divisors[1] = 512;
        radioParams.divisors[2] = 512;
        radioParams.divisors[3] = 512;
        radioParams.levels[0] = 90.0F;
        radioParams.levels[1] = 160.0F;
        radioParams.levels[2] = 240.0F;
        radioParams.levels[3] = 300.0F;
        radioParams.scale = 40000000.0F;
        radioParams.taps[0] = 9;
        radioParams.taps[1] = 16;
        radioParams.taps[2] = 24;
        radioParams.taps[3] = 30;
        // This copies into the existing table. arraycopy throws IndexOutOfBoundsException unless
        // both arrays hold at least 256 entries.
        System.arraycopy(new LookupTableBuilder(5).build(), 0, radioParams.table, 0, 256);

        ImageConfig.ExposureSettings exposureSettings = new ImageConfig.ExposureSettings();
        exposureSettings.kind = 1;
        exposureSettings.channels = 1;
        exposureSettings.levelsTable[0][0] = 20.0F;
        exposureSettings.levelsTable[1][0] = 60.0F;
        exposureSettings.levelsTable[2][0] = 100.0F;
        exposureSettings.levelsTable[3][0] = 140.0F;
        exposureSettings.presets = 1;
        exposureSettings.presetTable[0][0] = 20.0F;
        exposureSettings.presetTable[1][0] = 60.0F;
        exposureSettings.presetTable[2][0] = 100.0F;
        exposureSettings.presetTable[3][0] = 140.0F;
        // One step and one offset.
        exposureSettings.steps = 1;
        exposureSettings.offsets[0] = 0;
        exposureSettings.minLevel = 3.2F;
        exposureSettings.maxLevel = 5.0F;

        ImageConfig.BufferParams bufferParams = new ImageConfig.BufferParams();
        bufferParams.startIndex = 1;
        bufferParams.channelCount = 4;
        bufferParams.thresholds[0] = 20.0F;
        bufferParams.thresholds[1] = 60.0F;
        bufferParams.thresholds[2] = 100.0F;
        bufferParams.thresholds[3] = 140.0F;
        bufferParams.blockSize = 20;
        bufferParams.hopSize = 16;
        // Integer arithmetic: 512 * 2 = 1024, and 1024 / 5 = 204 with the fraction dropped.
        bufferParams.windowSize = radioParams.sampleCount * 2 / 5;
        bufferParams.overlap = 16;
        bufferParams.queueSize = 64;
        bufferParams.bufferCount = 4;
        bufferParams.sizes[0] = 800;
        bufferParams.sizes[1] = 1250;
        bufferParams.sizes[2] = 1600;
        bufferParams.sizes[3] = 2500;
        bufferParams.threshold = 2.5F;
        bufferParams.history = 16;
        // order and radius both equal the three entries in offsets and tapOffsets.
        bufferParams.order = 3;
        bufferParams.offsets[0] = 0;
        bufferParams.offsets[1] = 12;
        bufferParams.offsets[2] = -12;
        bufferParams.stages = 4;
        bufferParams.gains[0] = 20.0F;
        bufferParams.gains[1] = 60.0F;
        bufferParams.gains[2] = 100.0F;
        bufferParams.gains[3] = 140.0F;
        // Four cutoffs, matching decimation 4.
        bufferParams.decimation = 4;
        bufferParams.cutoffs[0] = 1250;
        bufferParams.cutoffs[1] = 1600;
        bufferParams.cutoffs[2] = 2000;
        bufferParams.cutoffs[3] = 2500;
        bufferParams.limit = 8;
        bufferParams.alpha = 2.5F;
        bufferParams.radius = 3;
        bufferParams.tapOffsets[0] = 0;
        bufferParams.tapOffsets[1] = 12;
        bufferParams.tapOffsets[2] = -12;
        bufferParams.count = 3;
        bufferParams.weights[0] = 255;
        bufferParams.weights[1] = 128;
        bufferParams.weights[2] = 64;
        bufferParams.enabled = true;
        bufferParams.active = true;

        ImageConfig imageConfig = new ImageConfig();
        imageConfig.radio = radioParams;
        imageConfig.radioEnabled = true;
        imageConfig.exposure = exposureSettings;
        imageConfig.exposureEnabled = true;
        imageConfig.buffer = bufferParams;
        imageConfig.bufferEnabled = true;

        ProbeConfig2 result = imageConfig.build(deviceProbeTrans);
       
        FrameProcessor frameProcessor = new FrameProcessor();
        // Unlike SH-2C, there are no per-mode entries. A single ModeTable2.of with 512, 128 and 32
        // is used.
        frameProcessor.imageSource = ModeTable2.of(radioParams.sampleCount, radioParams.lineCount, 32);
        LinkConfig linkConfig = new LinkConfig();
        linkConfig.setSlots(2);
        linkConfig.setChannelCount(2);
        linkConfig.configure(false, -1);
        linkConfig.setSecure(false);
        frameProcessor.spectrumSource = CompounderFactory.create(linkConfig);
        frameProcessor.colorSource = SignalTransformer.create(linkConfig);
        frameProcessor.pwSource = new BlockDataBuffer();
        frameProcessor.dopplerOverlay =  new SettingsPacketBuilder();
        // AveragingFilter gets 0 here, while SH-2C passes 1.
        frameProcessor.scanConverter = new AveragingFilter(0);
        result.profile = frameProcessor;

        return result;
    }

    private ProbeNode createProbe(final String str)
    {
        ProbeConfig2 channelConfig = createChannel(str + "." + ProbeConfig2.ScanMode.DEFAULT.toString());
        NodeGraph config = channelConfig.config;

        List<ProbeConfig2> configsList = new ArrayList<>();
        configsList.add(channelConfig);
        ScanItem chainProcessor = new ChainProcessor(false, false, configsList, false);
        ChainLinker chainLinker = new ChainLinker();
        chainLinker.link(config, ProbeConfig2.ScanMode.DEFAULT.toString());
        chainProcessor.addObserver(chainLinker);
        NodeGraph nodeGraph = NodeGraph.fromNodes(chainProcessor);
        return new ProbeNode(str, nodeGraph, channelConfig);
    }

    @Override
    public Channel createSession(MessageCodec status)
    {
        // No gain function is set on the profile, unlike the SH-2C session. Each session still
        // builds its own graph.
        UltrasoundDevice ultrasoundDevice = new UltrasoundDevice(status);
        NodeGraph nodeGraph = buildPipeline();
        ultrasoundDevice.setSettingsManager(ItemRegistry.forPipeline(nodeGraph));
        ultrasoundDevice.setDataPipe(ProfileFactory.create());
        ultrasoundDevice.setOwner(this);
        return ultrasoundDevice;
    }

    @Override
    protected MessageCodec createStatus()
    {
        return new CodecDefault();
    }

    protected NodeGraph buildPipeline()
    {
        // The second flag is true here and false in SH-2C. Only probes.get(0) is registered, under
        // TRANS_A.
        ScanItem item = new BeamformerFrontEnd(false, true, this.probes, 0);
        ChainCollector chainCollector = new ChainCollector();
        item.addObserver(chainCollector);
        chainCollector.register(((ProbeNode) probes.get(0)).config, ChainSlot.TRANS_A.toString());
        LiveSwitch liveSwitch = new LiveSwitch(true, true, false);
        ChannelSet channelSet = new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(), BaseDevice.deriveKey(this.rawName));
        return NodeGraph.fromNodes(channelSet, liveSwitch, item);
    }
}
