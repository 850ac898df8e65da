package app.probe;

import java.util.ArrayList;
import java.util.List;

/**
 * Device with two transducers: index 0 uses plan A and key TRANS_A, index 1 uses plan B and key
 * TRANS_B.
 */
class WifiProbePlan extends BaseDevice
{
    WifiProbePlan(String s)
    {
        int i = s.indexOf(" ");
        // The first space splits s: the character after it is the channel letter, and the name is
        // "UXH" plus the text from two characters later. For "ux A-12": channel 'A', name "UXH12".
        // At least two characters must follow the first space, or charAt throws.
        name = (new StringBuilder()).append("UXH").append(s.substring(i + 3)).toString().toUpperCase();
        model = "UX-2H";
        channelLetter = s.charAt(i + 1);
        address = s;
        String s1 = (new StringBuilder()).append(BaseDevice.ProbeType.PROBE_WIFI).append(".").append(getKeyName()).append(".").append(ChainSlot.TRANS_A.toString()).toString();
        String s3 = (new StringBuilder()).append(BaseDevice.ProbeType.PROBE_WIFI).append(".").append(getKeyName()).append(".").append(ChainSlot.TRANS_B.toString()).toString();
        ProbeNode probeA = makeProbeA(s1);
        ProbeNode probeB = makeProbeB(s3);
        probes = new ArrayList();
        probes.add(probeA);
        probes.add(probeB);
        chain = buildChain();
    }

    @Override
    public Channel createSession(MessageCodec codec)
    {
        ScanState z = new ScanState(codec);
        // Every session gets a new selector, resolver and channel setting. The per-probe graphs
        // from probes are shared by all sessions.
        z.setRegistry(ItemRegistry.forPipeline(buildChain()));
        GainProfile profile = new DefaultGainProfile();
        // GainCurve supplies the 7 and -7 offsets that match plan A's steer angles.
        profile.gainFunction = new GainCurve();
        z.setGainProfile(profile);
        z.device = this;
        return z;
    }

    @Override
    public MessageCodec createHost()
    {
        // The host address is fixed. Each call returns a new codec for it.
        return new NetworkCodec("192.168.1.1");
    }

    public NodeGraph buildChain()
    {
        List list = new ArrayList();
        // Selectable probe indices, one per entry in probes.
        list.add(Integer.valueOf(0));
        list.add(Integer.valueOf(1));
        ScanItem selector = new TransducerSelector(true, true, probes, list);
        TransducerResolver resolver = new TransducerResolver();
        selector.addObserver(resolver);
        NodeGraph graphA = ((ProbeNode)probes.get(0)).graph;
        NodeGraph graphB = ((ProbeNode)probes.get(1)).graph;
        resolver.addGraph(graphA, ChainSlot.TRANS_A.toString());
        resolver.addGraph(graphB, ChainSlot.TRANS_B.toString());
        LiveSwitch liveSwitch = new LiveSwitch(true, true, false);
        // The BM23 module gives ChannelSet channels 1-13 plus 8 extras, 21 in total. The starting
        // channel is parsed from address.
        ChannelSet channelSet = new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(), BaseDevice.parseChannel(address));

        return NodeGraph.fromNodes(channelSet, liveSwitch, selector, LabeledSetting.create(true, false));
    }

    ProbeConfig2 buildPlanA(String s)
    {
        BaseSettings.SignalConfig signal = new BaseSettings.SignalConfig();
        signal.signalScale = 100000F;
        // gain holds the value after GainUtil; fixedGain keeps the raw 64.
        signal.gain = GainUtil.apply(64F);
        signal.fixedGainEnabled = true;
        signal.fixedGain = 64F;
        signal.lineCount = 128;
        signal.sampleCount = 512;
        // Each rate is clockRate divided by the divider at the same index: 4e7/4 = 1e7, /6 ≈
        // 6.67e6, /8 = 5e6, /10 = 4e6. The rate, samplesPerDepth, depth and divider arrays share
        // indices 0-3, one per depth.
        signal.sampleRates[0] = 1E+07F;
        signal.sampleRates[1] = 6.6666665E06F;
        signal.sampleRates[2] = 5000000F;
        signal.sampleRates[3] = 4000000F;
        signal.samplesPerDepth[0] = 502;
        signal.samplesPerDepth[1] = 502;
        signal.samplesPerDepth[2] = 502;
        signal.samplesPerDepth[3] = 502;
        signal.depths[0] = 40F;
        signal.depths[1] = 60F;
        signal.depths[2] = 80F;
        signal.depths[3] = 100F;
        signal.clockRate = 4E+07F;
        signal.clockDividers[0] = 4;
        signal.clockDividers[1] = 6;
        signal.clockDividers[2] = 8;
        signal.clockDividers[3] = 10;
        signal.lookupTable = (new LookupTableBuilder(5)).build();
        BaseSettings.ChannelConfig channels = new BaseSettings.ChannelConfig();
        channels.type = 1;
        channels.primaryColumns = 2;
        channels.primaryTable[0][0] = 10F;
        channels.primaryTable[0][1] = 20F;
        channels.primaryTable[1][0] = 10F;
        channels.primaryTable[1][1] = 30F;
        channels.primaryTable[2][0] = 15F;
        channels.primaryTable[2][1] = 40F;
        channels.primaryTable[3][0] = 15F;
        channels.primaryTable[3][1] = 70F;
        channels.secondaryColumns = 2;
        channels.secondaryTable[0][0] = 10F;
        channels.secondaryTable[0][2] = 20F;
        channels.secondaryTable[1][0] = 10F;
        channels.secondaryTable[1][1] = 25F;
        channels.secondaryTable[2][0] = 15F;
        channels.secondaryTable[2][1] = 30F;
        channels.secondaryTable[3][0] = 15F;
        channels.secondaryTable[3][1] = 40F;
        // Steer angles 0, 7 and -7 line up with GainCurve's results for j = 0, 1 and 2.
        channels.steerCount = 3;
        channels.steerAngles[0] = 0;
        channels.steerAngles[1] = 7;
        channels.steerAngles[2] = -7;
        channels.lowLimit = 6.5F;
        channels.highLimit = 8F;
        BaseSettings.BandConfig band = new BaseSettings.BandConfig();
        band.type = 1;
        band.levelCount = 4;
        band.levels[0] = 10F;
        band.levels[1] = 20F;
        band.levels[2] = 30F;
        band.levels[3] = 50F;
        band.minValue = 10;
        band.blockSize = 16;
        // 512 / 2 = 256.
        band.sampleCount = signal.sampleCount / 2;
        band.stepSize = 16;
        band.windowSize = 64;
        band.rateCount = 4;
        band.rates[0] = 1250;
        band.rates[1] = 1600;
        band.rates[2] = 3200;
        band.rates[3] = 4000;
        band.threshold = 5F;
        band.ensembleSize = 16;
        band.steerCount = 3;
        band.steerAngles[0] = 0;
        band.steerAngles[1] = 7;
        band.steerAngles[2] = -7;
        band.secondaryLevelCount = 4;
        band.secondaryLevels[0] = 10F;
        band.secondaryLevels[1] = 20F;
        band.secondaryLevels[2] = 30F;
        band.secondaryLevels[3] = 50F;
        band.secondaryRateCount = 4;
        band.secondaryRates[0] = 1250;
        band.secondaryRates[1] = 1600;
        band.secondaryRates[2] = 3200;
        band.secondaryRates[3] = 4000;
        band.secondaryEnsembleSize = 8;
        band.secondaryThreshold = 5F;
        band.secondarySteerCount = 3;
        band.secondarySteerAngles[0] = 0;
        band.secondarySteerAngles[1] = 7;
        band.secondarySteerAngles[2] = -7;
        band.colorLevelCount = 3;
        band.colorLevels[0] = 255;
        band.colorLevels[1] = 128;
        band.colorLevels[2] = 64;
        band.primaryEnabled = true;
        band.secondaryEnabled = true;
        BaseSettings.HarmonicConfig harmonic = new BaseSettings.HarmonicConfig();
        harmonic.lineCount = 256;
        harmonic.previewLines = 128;
        harmonic.previewOffset = 32;
        harmonic.secondaryLines = 128;
        harmonic.secondaryOffset = 32;
        BaseSettings base = new BaseSettings();
        base.signalConfig = signal;
        base.signalEnabled = true;
        base.channelConfig = channels;
        base.channelEnabled = true;
        base.bandConfig = band;
        base.bandEnabled = true;
        base.harmonicConfig = harmonic;
        base.harmonicEnabled = true;
        ProbeConfig2 config = base.build(s);
        // The compound setting may be absent, or may resolve to nothing; both cases are skipped.
        // Whatever does resolve is cast to CompoundScanItem.
        ScanItem item = (ScanItem)config.graph.settings.get(Setting.ImageFeature.COMPOUND.toString());
        if (item != null && item.resolveVisible() != null)
            ((CompoundScanItem)item.resolveVisible()).setFlagAndNotify(true);
        ImageProcessor processor = new ImageProcessor();
        ModeTable2 modeTable = new ModeTable2();
        // B and BM frames use 256 lines with offset 0. The colour modes below use lineCount (128)
        // with offset 32.
        modeTable.addMode(Setting.ScanMode.MODE_B.toString(), signal.sampleCount, 256, 0);
        modeTable.addMode(Setting.ScanMode.MODE_BM.toString(), signal.sampleCount, 256, 0);
        modeTable.addMode(Setting.ScanMode.MODE_BC.toString(), signal.sampleCount, signal.lineCount, 32);
        modeTable.addMode(Setting.ScanMode.MODE_BP.toString(), signal.sampleCount, signal.lineCount, 32);
        modeTable.addMode(Setting.ScanMode.MODE_BD.toString(), signal.sampleCount, signal.lineCount, 32);
        processor.rawDecoder = modeTable;
        LinkConfig link = new LinkConfig();
        processor.bandConfig = CompounderFactory.create(link);
        processor.statsCollector = SignalTransformer.create(link);
        processor.layoutHelper = new BlockDataBuffer();
        processor.displayHelper = new PreviewCommandBuilder();
        processor.displayHelper.notifyChange(true, harmonic.previewLines);
        processor.scanConverter = new ScanFilters.AveragingFilter(0);
        MasterCompounder compounder = new MasterCompounder();
        // one factor per sample rate
        float factors[] = new float[4];
        // One factor per rate: 770000 / rate gives 0.077, 0.1155, 0.154 and 0.1925 for the four
        // rates.
        for(int k = 0; k < 4; k++)
            factors[k] = (float)(770000D / (double)signal.sampleRates[k]);

        // The default processor uses 128 lines. The mode processor uses harmonic.lineCount (256)
        // and is registered only for B and BM, matching their 256-line entries in modeTable.
        MultiBandProcessor defaultProcessor = new MultiBandProcessor(signal.lineCount, signal.sampleCount, signal.signalScale, signal.gain, 7F, factors, 1.0F);
        MultiBandProcessor modeProcessor = new MultiBandProcessor(harmonic.lineCount, signal.sampleCount, signal.signalScale, signal.gain, 7F, factors, 1.0F);
        compounder.registerDefault(defaultProcessor);
        compounder.register(modeProcessor, Setting.ScanMode.MODE_B.toString());
        compounder.register(modeProcessor, Setting.ScanMode.MODE_BM.toString());
        processor.postFilter = compounder;
        FrameLayout frameLayout = new FrameLayout();
        frameLayout.configureLines(true, signal.lineCount, signal.sampleCount);
        frameLayout.configureSamples(true, signal.sampleCount);
        processor.fallbackConfig = frameLayout;
        config.profile = processor;
        return config;
    }

    ProbeConfig2 buildPlanB(String s)
    {
        BaseSettings.SignalConfig signal = new BaseSettings.SignalConfig();
        // Plan B has no fixed gain, and its gain is set directly without GainUtil.
        signal.signalScale = 10F;
        signal.gain = 2.6354473F;
        signal.fixedGainEnabled = false;
        signal.lineCount = 128;
        signal.sampleCount = 512;
        signal.sampleRates[0] = 1E+07F;
        signal.sampleRates[1] = 6.6666665E06F;
        signal.sampleRates[2] = 5000000F;
        signal.sampleRates[3] = 4000000F;
        // 512 samples per depth here, where plan A uses 502.
        signal.samplesPerDepth[0] = 512;
        signal.samplesPerDepth[1] = 512;
        signal.samplesPerDepth[2] = 512;
        signal.samplesPerDepth[3] = 512;
        signal.depths[0] = 40F;
        signal.depths[1] = 60F;
        signal.depths[2] = 80F;
        signal.depths[3] = 100F;
        signal.clockRate = 4E+07F;
        signal.clockDividers[0] = 4;
        signal.clockDividers[1] = 6;
        signal.clockDividers[2] = 8;
        signal.clockDividers[3] = 10;
        signal.lookupTable = (new LookupTableBuilder(4)).build();
        BaseSettings.ChannelConfig channels = new BaseSettings.ChannelConfig();
        channels.type = 1;
        channels.primaryColumns = 2;
        channels.primaryTable[0][0] = 6F;
        channels.primaryTable[0][1] = 15F;
        channels.primaryTable[1][0] = 12F;
        channels.primaryTable[1][1] = 25F;
        channels.primaryTable[2][0] = 15F;
        channels.primaryTable[2][1] = 30F;
        channels.primaryTable[3][0] = 20F;
        channels.primaryTable[3][1] = 50F;
        channels.secondaryColumns = 2;
        channels.secondaryTable[0][0] = 6F;
        channels.secondaryTable[0][1] = 15F;
        channels.secondaryTable[1][0] = 12F;
        channels.secondaryTable[1][1] = 25F;
        channels.secondaryTable[2][0] = 15F;
        channels.secondaryTable[2][1] = 30F;
        channels.secondaryTable[3][0] = 20F;
        channels.secondaryTable[3][1] = 50F;
        // A single unsteered angle, where plan A uses three.
        channels.steerCount = 1;
        channels.steerAngles[0] = 0;
        channels.lowLimit = 6.5F;
        channels.highLimit = 8F;
        BaseSettings.BandConfig band = new BaseSettings.BandConfig();
        band.type = 0;
        band.levelCount = 4;
        band.levels[0] = 12F;
        band.levels[1] = 20F;
        band.levels[2] = 30F;
        band.levels[3] = 50F;
        band.minValue = 10;
        band.blockSize = 16;
        // Integer division: 512 / 3 = 170.
        band.sampleCount = signal.sampleCount / 3;
        band.stepSize = 16;
        band.windowSize = 64;
        band.rateCount = 4;
        band.rates[0] = 1250;
        band.rates[1] = 2000;
        band.rates[2] = 3200;
        band.rates[3] = 4000;
        band.threshold = 8F;
        band.ensembleSize = 16;
        band.steerCount = 1;
        band.steerAngles[0] = 0;
        band.secondaryLevelCount = 4;
        band.secondaryLevels[0] = 12F;
        band.secondaryLevels[1] = 20F;
        band.secondaryLevels[2] = 30F;
        band.secondaryLevels[3] = 50F;
        band.secondaryRateCount = 4;
        band.secondaryRates[0] = 1250;
        band.secondaryRates[1] = 2000;
        band.secondaryRates[2] = 3200;
        band.secondaryRates[3] = 4000;
        band.secondaryEnsembleSize = 8;
        band.secondaryThreshold = 8F;
        band.secondarySteerCount = 1;
        band.secondarySteerAngles[0] = 0;
        band.colorLevelCount = 3;
        band.colorLevels[0] = 255;
        band.colorLevels[1] = 128;
        band.colorLevels[2] = 64;
        band.primaryEnabled = true;
        band.secondaryEnabled = true;
        BaseSettings.HarmonicConfig harmonic = new BaseSettings.HarmonicConfig();
        harmonic.lineCount = 256;
        harmonic.previewLines = 128;
        harmonic.previewOffset = 32;
        harmonic.secondaryLines = 128;
        harmonic.secondaryOffset = 32;
        BaseSettings base = new BaseSettings();
        base.signalConfig = signal;
        base.signalEnabled = true;
        base.channelConfig = channels;
        base.channelEnabled = true;
        base.bandConfig = band;
        base.bandEnabled = true;
        base.harmonicConfig = harmonic;
        base.harmonicEnabled = true;
        ProbeConfig2 config = base.build(s);
        // Unlike plan A, this plan sets no compound flag and assigns no postFilter.
        ImageProcessor processor = new ImageProcessor();
        ModeTable2 modeTable = new ModeTable2();
        modeTable.addMode(Setting.ScanMode.MODE_B.toString(), signal.sampleCount, 256, 0);
        modeTable.addMode(Setting.ScanMode.MODE_BM.toString(), signal.sampleCount, 256, 0);
        modeTable.addMode(Setting.ScanMode.MODE_BC.toString(), signal.sampleCount, signal.lineCount, 32);
        modeTable.addMode(Setting.ScanMode.MODE_BP.toString(), signal.sampleCount, signal.lineCount, 32);
        modeTable.addMode(Setting.ScanMode.MODE_BD.toString(), signal.sampleCount, signal.lineCount, 32);
        processor.rawDecoder = modeTable;
        LinkConfig link = new LinkConfig();
        processor.bandConfig = CompounderFactory.create(link);
        processor.statsCollector = SignalTransformer.create(link);
        processor.layoutHelper = new BlockDataBuffer();
        processor.displayHelper = new PreviewCommandBuilder();
        processor.displayHelper.notifyChange(true, harmonic.previewLines);
        processor.scanConverter = new ScanFilters.AveragingFilter(0);
        FrameLayout frameLayout = new FrameLayout();
        frameLayout.configureLines(true, signal.lineCount, signal.sampleCount);
        frameLayout.configureSamples(true, signal.sampleCount);
        processor.fallbackConfig = frameLayout;
        config.profile = processor;
        return config;
    }

    ProbeNode makeProbeA(String s)
    {
        // The config key is the probe key plus ".", then the DEFAULT preset name. The ProbeNode
        // itself keeps the key without that suffix.
        String s1 = (new StringBuilder()).append(s).append(".").append(ProbeConfig2.ScanMode.DEFAULT.toString()).toString();
        ProbeConfig2.ScanMode.BUILD_IN_PA.toString();
        ProbeConfig2 u = buildPlanA(s1);
        NodeGraph graph = u.graph;
        List list = new ArrayList();
        list.add(u);
        ScanItem z = new ChainProcessor(true, false, list, false);
        ChainLinker queue = new ChainLinker();
        queue.addGraph(graph, ProbeConfig2.ScanMode.DEFAULT.toString());
        z.addObserver(queue);
        NodeGraph chainGraph = NodeGraph.fromNodes(z);
        // The node holds the wrapper graph around the plan graph, plus the plan config itself.
        return new ProbeNode(s, chainGraph, u);
    }

    ProbeNode makeProbeB(String s)
    {
        // append(Object) uses the enum's toString, giving the same key form as makeProbeA.
        String s1 = (new StringBuilder()).append(s).append(".").append(ProbeConfig2.ScanMode.DEFAULT).toString();
        ProbeConfig2 profile = buildPlanB(s1);
        NodeGraph graph = profile.graph;
        List list = new ArrayList();
        list.add(profile);
        ScanItem z = new ChainProcessor(false, false, list, false);
        ChainLinker child = new ChainLinker();
        child.addGraph(graph, ProbeConfig2.ScanMode.DEFAULT.toString());
        z.addObserver(child);
        graph = NodeGraph.fromNodes(z);
        return new ProbeNode(s, graph, profile);
    }

    static class GainCurve implements GainFunction
    {

        @Override
        public float gainAt(int i, int j)
        {
            if(i == 0)
            {
                if(j == 1)
                    return 7F;
                if(j == 2)
                    return -7F;
            }
            return 0.0F;
        }
    }
}
