/*
 * Describes another wireless probe model with a single probe, built the same way: the constructor
 * parses the raw name, creates one ProbeNode from createChannel's settings and then builds the
 * pipeline around it. It differs in the settings values, in using the TRANS_A slot and in a single
 * mode table built from height and width. It has no harmonic group, no compound-item flag and no
 * gain function on the session data pipe. createSession builds a fresh pipeline for each session
 * and returns it wrapped with the given codec.
 */
package app.probe;

import app.probe.AveragingFilter;

import java.util.ArrayList;
import java.util.List;

public class Ss6cWifiDevice extends BaseDevice
{

    public Ss6cWifiDevice(String str)
    {
        int lastIndex = str.indexOf(" ");
        // The prefix is "WAP" and the text is not upper-cased. For "AB C123", the code is "WAP23"
        // and the letter is 'C'.
        this.code = ("WAP" + str.substring(lastIndex + 3));
        this.model = "SS-6C";
        this.letter = str.charAt(lastIndex + 1);
        this.name = str;
        ProbeNode probeNode = createProbe(BaseDevice.ProbeType.PROBE_WIFI.toString() + "." + getSuffix() + "." + ChainSlot.TRANS_A.toString());
        this.probes = new ArrayList<ProbeNode>();
        this.probes.add(probeNode);
        // Has to follow filling probes, because buildPipeline reads probes.get(0).
        this.pipeline = buildPipeline();
    }

    private ProbeConfig2 createChannel(String deviceProbeTrans)
    {
        BaseSettings.SignalConfig radioParams = new BaseSettings.SignalConfig();

        radioParams.startX = 60.0F;
        radioParams.startY = 1.0471976F;
        radioParams.enabled = false;
        radioParams.width = 128;
        radioParams.height = 512;
        radioParams.gains[0] = 4444444.5F;
        radioParams.gains[1] = 2500000.0F;
        radioParams.gains[2] = 1666666.6F;
        radioParams.gains[3] = 1333333.4F;
        radioParams.levels[0] = 512;
        radioParams.levels[1] = 512;
        radioParams.levels[2] = 512;
        radioParams.levels[3] = 512;
        radioParams.scales[0] = 90.0F;
        radioParams.scales[1] = 160.0F;
        radioParams.scales[2] = 240.0F;
        radioParams.scales[3] = 300.0F;
        radioParams.rate = 40000000.0F;
        radioParams.delays[0] = 9;
        radioParams.delays[1] = 16;
        radioParams.delays[2] = 24;
        radioParams.delays[3] = 30;
        // Copies exactly 256 entries into the existing values array, so both the built table and
        // values need at least 256 elements or arraycopy throws.
        System.arraycopy(new LookupTableBuilder(5).build(), 0, radioParams.values, 0, 256);

        BaseSettings.ChannelConfig exposureSettings = new BaseSettings.ChannelConfig();
        exposureSettings.mode = 1;
        exposureSettings.count = 1;
        exposureSettings.harmonicOffCurves[0][0] = 20.0F;
        exposureSettings.harmonicOffCurves[1][0] = 60.0F;
        exposureSettings.harmonicOffCurves[2][0] = 100.0F;
        exposureSettings.harmonicOffCurves[3][0] = 140.0F;
        exposureSettings.secondaryCount = 1;
        exposureSettings.harmonicOnCurves[0][0] = 20.0F;
        exposureSettings.harmonicOnCurves[1][0] = 60.0F;
        exposureSettings.harmonicOnCurves[2][0] = 100.0F;
        exposureSettings.harmonicOnCurves[3][0] = 140.0F;
        exposureSettings.selectMode = 1;
        exposureSettings.selectList[0] = 0;
        exposureSettings.threshold = 3.2F;
        exposureSettings.ratio = 5.0F;

        BaseSettings.BandConfig bufferParams = new BaseSettings.BandConfig();
        bufferParams.focusStart = 1;
        bufferParams.rows = 4;
        bufferParams.points[0] = 20.0F;
        bufferParams.points[1] = 60.0F;
        bufferParams.points[2] = 100.0F;
        bufferParams.points[3] = 140.0F;
        bufferParams.offsetA = 20;
        bufferParams.scaleA = 16;
        // Integer arithmetic: 512 * 2 = 1024, and 1024 / 5 = 204.
        bufferParams.scaleB = radioParams.height * 2 / 5;
        bufferParams.scaleC = 16;
        bufferParams.scaleD = 64;
        bufferParams.binCount = 4;
        bufferParams.binTable[0] = 800;
        bufferParams.binTable[1] = 1250;
        bufferParams.binTable[2] = 1600;
        bufferParams.binTable[3] = 2500;
        bufferParams.speechLevel = 2.5F;
        bufferParams.stageCount = 16;
        bufferParams.valueCount = 3;
        bufferParams.valueList[0] = 0;
        bufferParams.valueList[1] = 12;
        bufferParams.valueList[2] = -12;
        bufferParams.rowCount = 4;
        bufferParams.rowValues[0] = 20.0F;
        bufferParams.rowValues[1] = 60.0F;
        bufferParams.rowValues[2] = 100.0F;
        bufferParams.rowValues[3] = 140.0F;
        bufferParams.channelCount = 4;
        bufferParams.channelRanges[0] = 1250;
        bufferParams.channelRanges[1] = 1600;
        bufferParams.channelRanges[2] = 2000;
        bufferParams.channelRanges[3] = 2500;
        bufferParams.channelScale = 8;
        bufferParams.focusDepth = 2.5F;
        bufferParams.pathCount = 3;
        bufferParams.pathAngles[0] = 0;
        bufferParams.pathAngles[1] = 12;
        bufferParams.pathAngles[2] = -12;
        bufferParams.depthCount = 3;
        bufferParams.weights[0] = 255;
        bufferParams.weights[1] = 128;
        bufferParams.weights[2] = 64;
        bufferParams.enabled = true;
        bufferParams.compressEnabled = true;

        BaseSettings imageConfig = new ProfileBuilder();
        imageConfig.signal = radioParams;
        imageConfig.signalEnabled = true;
        imageConfig.channel = exposureSettings;
        imageConfig.extended = true;
        imageConfig.band = bufferParams;
        imageConfig.main = true;

        ProbeConfig2 result = imageConfig.build(deviceProbeTrans);
       
        FrameProcessor frameProcessor = new FrameProcessor();
        // One table covers every mode with height 512, width 128 and 32, with no separate entries
        // for B or BM.
        frameProcessor.imageSource = ModeTable2.create(radioParams.height, radioParams.width, 32);
        LinkConfig linkConfig = new LinkConfig();
        linkConfig.lanes = 2;
        linkConfig.channels = 2;
        linkConfig.configure(false, -1);
        // Written after configure, so the link ends up disabled whatever configure set.
        linkConfig.enabled = false;
        frameProcessor.spectrumSource = CompounderFactory.create(linkConfig);
        frameProcessor.colorSource = SignalTransformer.create(linkConfig);
        frameProcessor.pwSource = new BlockDataBuffer();
        frameProcessor.dopplerOverlay =  new SettingsPacketBuilder();
        // Uses argument 0 for the scan converter. No MasterCompounder is set on this frame
        // processor.
        frameProcessor.scanConverter = new AveragingFilter(0);
        result.profile = frameProcessor;

        return result;
    }

    private ProbeNode createProbe(final String str)
    {
        // The DEFAULT scan mode is appended to the probe key, giving the key passed to the
        // settings build.
        ProbeConfig2 channelConfig = createChannel(str + "." + ProbeConfig2.ScanMode.DEFAULT.toString());
        NodeGraph config = channelConfig.config;

        List<ProbeConfig2> configsList = new ArrayList<>();
        configsList.add(channelConfig);
        ScanItem chainProcessor = new ChainProcessor(false, false, configsList, false);
        ChainLinker chainLinker = new ChainLinker();
        chainLinker.attach(config, ProbeConfig2.ScanMode.DEFAULT.toString());
        chainProcessor.addObserver(chainLinker);
        NodeGraph nodeGraph = NodeGraph.fromNodes(chainProcessor);
        return new ProbeNode(str, nodeGraph, channelConfig);
    }

    /**
     * Each call builds a new pipeline and registry for the session, and the data pipe keeps the
     * ProfileFactory defaults with no gain function.
     */
    @Override
    public Channel createSession(MessageCodec status)
    {
        UltrasoundDevice ultrasoundDevice = new UltrasoundDevice(status);
        NodeGraph nodeGraph = buildPipeline();
        ultrasoundDevice.setSettingsManager(ItemRegistry.forPipeline(nodeGraph));
        ultrasoundDevice.setDataPipe(ProfileFactory.create());
        ultrasoundDevice.device = this;
        return ultrasoundDevice;
    }

    @Override
    protected MessageCodec createStatus()
    {
        return new CodecDefault();
    }

    /**
     * The front end gets true as its second flag, and the collector is attached under TRANS_A to
     * the first probe's config. The graph order is channel set, live switch, then front end.
     */
    protected NodeGraph buildPipeline()
    {
        ScanItem item = new BeamformerFrontEnd(false, true, this.probes, 0);
        ChainCollector chainCollector = new ChainCollector();
        item.addObserver(chainCollector);
        chainCollector.attach(((ProbeNode) probes.get(0)).config, ChainSlot.TRANS_A.toString());
        LiveSwitch liveSwitch = new LiveSwitch(true, true, false);
        ChannelSet channelSet = new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(), BaseDevice.extractId(this.name));
        return NodeGraph.fromNodes(channelSet, liveSwitch, item);
    }
}
