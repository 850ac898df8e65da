/*
 * Describes a two-transducer Wi-Fi probe. The constructor derives identifiers from the name,
 * builds one ProbeNode per transducer from a fixed acquisition and image-processing profile, and
 * then builds the top-level setting graph. buildChain links a transducer selector to both probes'
 * graphs and adds channel, live and label settings. createSession gives each session its own fresh
 * graph plus a data pipe using GainCurve. buildPlanA and buildPlanB differ mainly in signal
 * tuning, steering entries and compounding. Because buildChain reads probes, the probe list must
 * be filled before it runs.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

class WifiProbePlan extends BaseDevice
{
    WifiProbePlan(String s)
    {
        // The name must contain a space followed by at least two more characters: letter is the
        // character right after the space, and code skips one more. For "AB C-12", i is 2, letter
        // is 'C' and code becomes "UXH12". With no space, i is -1 and letter is the first
        // character; a string that is too short throws StringIndexOutOfBoundsException.
        int i = s.indexOf(" ");
        code = (new StringBuilder()).append("UXH").append(s.substring(i + 3)).toString().toUpperCase();
        model = "UX-2H";
        letter = s.charAt(i + 1);
        name = s;
        // Node names take the form PROBE_WIFI, suffix and slot joined by dots, and makeProbeA and
        // makeProbeB extend them with the scan mode.
        String s1 = (new StringBuilder()).append(BaseDevice.ProbeType.PROBE_WIFI).append(".").append(getSuffix()).append(".").append(ChainSlot.TRANS_A.toString()).toString();
        String s3 = (new StringBuilder()).append(BaseDevice.ProbeType.PROBE_WIFI).append(".").append(getSuffix()).append(".").append(ChainSlot.TRANS_B.toString()).toString();
        ProbeNode probeA = makeProbeA(s1);
        ProbeNode probeB = makeProbeB(s3);
        // The list must be filled before buildChain runs, because it reads entries 0 and 1.
        probes = new ArrayList();
        probes.add(probeA);
        probes.add(probeB);
        pipeline = buildChain();
    }

    @Override
    public Channel createSession(MessageCodec codec)
    {
        // buildChain is called again instead of reusing pipeline, so each session gets new setting
        // objects rather than sharing them.
        ScanState z = new ScanState(codec);
        z.setSettingsManager(ItemRegistry.forPipeline(buildChain()));
        ConfigHolder profile = ProfileFactory.create();
        profile.gainFunction = new GainCurve();
        z.setDataPipe(profile);
        z.device = this;
        return z;
    }

    @Override
    public MessageCodec createStatus()
    {
        // The host comes from the probe.host system property, with a fixed address as fallback.
        return new CodecDefault(System.getProperty("probe.host", "192.168.1.1"));
    }

    public NodeGraph buildChain()
    {
        List list = new ArrayList();
        // Indices 0 and 1 match the two entries of probes.
        list.add(Integer.valueOf(0));
        list.add(Integer.valueOf(1));
        ScanItem selector = new ImageUnitChecker(true, true, probes, list);
        TransducerResolver resolver = new TransducerResolver();
        // The resolver is registered as an observer of the selector and holds each probe's config
        // graph under its TRANS_A or TRANS_B key.
        selector.addObserver(resolver);
        NodeGraph graphA = ((ProbeNode)probes.get(0)).config;
        NodeGraph graphB = ((ProbeNode)probes.get(1)).config;
        resolver.attach(graphA, ChainSlot.TRANS_A.toString());
        resolver.attach(graphB, ChainSlot.TRANS_B.toString());
        LiveSwitch liveSwitch = new LiveSwitch(true, true, false);
        // The BM23 module gives this setting 21 channels and makes it dual band; its starting
        // channel is BaseDevice.extractId applied to the probe name.
        ChannelSet channelSet = new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(), BaseDevice.extractId(name));

        return NodeGraph.fromNodes(channelSet, liveSwitch, selector, LabeledSetting.create(true, false));
    }

    ProbeConfig2 buildPlanA(String s)
    {
        BaseSettings.SignalConfig signal = new BaseSettings.SignalConfig();
        signal.startX = 100000F;
        signal.startY = GainUtil.convert(64F);
        signal.enabled = true;
        signal.clockMhz = 64F;
        signal.width = 128;
        signal.height = 512;
        // There are four gains, each paired by index with a level, scale and delay; the same gains
        // later drive the compounding factors.
        signal.gains[0] = 1E+07F;
        signal.gains[1] = 6.6666665E06F;
        signal.gains[2] = 5000000F;
        signal.gains[3] = 4000000F;
        signal.levels[0] = 502;
        signal.levels[1] = 502;
        signal.levels[2] = 502;
        signal.levels[3] = 502;
        signal.scales[0] = 40F;
        signal.scales[1] = 60F;
        signal.scales[2] = 80F;
        signal.scales[3] = 100F;
        signal.rate = 4E+07F;
        signal.delays[0] = 4;
        signal.delays[1] = 6;
        signal.delays[2] = 8;
        signal.delays[3] = 10;
        // Built with 5 here and with 4 in buildPlanB.
        signal.values = (new LookupTableBuilder(5)).build();
        BaseSettings.ChannelConfig channels = new BaseSettings.ChannelConfig();
        channels.mode = 1;
        channels.count = 2;
        channels.harmonicOffCurves[0][0] = 10F;
        channels.harmonicOffCurves[0][1] = 20F;
        channels.harmonicOffCurves[1][0] = 10F;
        channels.harmonicOffCurves[1][1] = 30F;
        channels.harmonicOffCurves[2][0] = 15F;
        channels.harmonicOffCurves[2][1] = 40F;
        channels.harmonicOffCurves[3][0] = 15F;
        channels.harmonicOffCurves[3][1] = 70F;
        channels.secondaryCount = 2;
        channels.harmonicOnCurves[0][0] = 10F;
        channels.harmonicOnCurves[0][1] = 20F;
        channels.harmonicOnCurves[1][0] = 10F;
        channels.harmonicOnCurves[1][1] = 25F;
        channels.harmonicOnCurves[2][0] = 15F;
        channels.harmonicOnCurves[2][1] = 30F;
        channels.harmonicOnCurves[3][0] = 15F;
        channels.harmonicOnCurves[3][1] = 40F;
        // selectMode equals the number of selectList entries set here, 3, as valueCount and
        // pathCount do below; buildPlanB sets all three to 1 with a single 0 entry.
        channels.selectMode = 3;
        channels.selectList[0] = 0;
        channels.selectList[1] = 7;
        channels.selectList[2] = -7;
        channels.threshold = 6.5F;
        channels.ratio = 8F;
        BaseSettings.BandConfig band = new BaseSettings.BandConfig();
        band.focusStart = 1;
        band.rows = 4;
        band.points[0] = 10F;
        band.points[1] = 20F;
        band.points[2] = 30F;
        band.points[3] = 50F;
        band.offsetA = 10;
        band.scaleA = 16;
        // Integer half of the 512-sample height, giving 256; buildPlanB uses a third.
        band.scaleB = signal.height / 2;
        band.scaleC = 16;
        band.scaleD = 64;
        band.binCount = 4;
        band.binTable[0] = 1250;
        band.binTable[1] = 1600;
        band.binTable[2] = 3200;
        band.binTable[3] = 4000;
        band.speechLevel = 5F;
        band.stageCount = 16;
        band.valueCount = 3;
        band.valueList[0] = 0;
        band.valueList[1] = 7;
        band.valueList[2] = -7;
        band.rowCount = 4;
        band.rowValues[0] = 10F;
        band.rowValues[1] = 20F;
        band.rowValues[2] = 30F;
        band.rowValues[3] = 50F;
        band.channelCount = 4;
        band.channelRanges[0] = 1250;
        band.channelRanges[1] = 1600;
        band.channelRanges[2] = 3200;
        band.channelRanges[3] = 4000;
        band.channelScale = 8;
        band.focusDepth = 5F;
        band.pathCount = 3;
        band.pathAngles[0] = 0;
        band.pathAngles[1] = 7;
        band.pathAngles[2] = -7;
        band.depthCount = 3;
        band.weights[0] = 255;
        band.weights[1] = 128;
        band.weights[2] = 64;
        band.enabled = true;
        band.compressEnabled = true;
        BaseSettings.HarmonicConfig harmonic = new BaseSettings.HarmonicConfig();
        harmonic.baseFreq = 256;
        harmonic.harmonicFreq = 128;
        harmonic.step = 32;
        harmonic.pulseFreq = 128;
        harmonic.powerStep = 32;
        BaseSettings base = new ProfileBuilder();
        base.signal = signal;
        base.signalEnabled = true;
        base.channel = channels;
        base.extended = true;
        base.band = band;
        base.main = true;
        base.harmonic = harmonic;
        base.noiseFlag = true;
        // The compound step below reads the graph built here, so it can run only after build
        // returns.
        ProbeConfig2 config = base.build(s);
        ScanItem item = (ScanItem)config.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());
        // When the COMPOUND feature exists and resolves to a visible item, that item is cast to
        // CompoundScanItem and its flag is turned on; buildPlanB skips this step.
        if (item != null && item.resolveVisible() != null)
            ((CompoundScanItem)item.resolveVisible()).setFlagAndNotify(true);
        ImageProcessor processor = new ImageProcessor();
        ModeTable2 modeTable = new ModeTable2();
        // B and BM use 256 columns with 0 as the last argument, while BC, BP and BD use the
        // 128-column width with 32. ChannelTable's profiles follow the same 512/256/0 and
        // 512/128/32 split.
        modeTable.addMode(Setting.ScanMode.MODE_B.toString(), signal.height, 256, 0);
        modeTable.addMode(Setting.ScanMode.MODE_BM.toString(), signal.height, 256, 0);
        modeTable.addMode(Setting.ScanMode.MODE_BC.toString(), signal.height, signal.width, 32);
        modeTable.addMode(Setting.ScanMode.MODE_BP.toString(), signal.height, signal.width, 32);
        modeTable.addMode(Setting.ScanMode.MODE_BD.toString(), signal.height, signal.width, 32);
        processor.rawDecoder = modeTable;
        // One LinkConfig instance is passed to both factories, so the band config and the stats
        // collector are created from the same object.
        LinkConfig link = new LinkConfig();
        processor.bandConfig = CompounderFactory.create(link);
        processor.statsCollector = SignalTransformer.create(link);
        processor.layoutHelper = new BlockDataBuffer();
        processor.displayHelper = new PreviewCommandBuilder();
        processor.displayHelper.notifyChange(true, harmonic.harmonicFreq);
        processor.scanConverter = new AveragingFilter(0);
        MasterCompounder compounder = new MasterCompounder();
        // one factor per sample rate
        float factors[] = new float[4];
        // For example, 770000 / 1e7 = 0.077, then about 0.1155, 0.154 and 0.1925 for the lower
        // gains; a zero gain would give infinity.
        for(int k = 0; k < 4; k++)
            factors[k] = (float)(770000D / (double)signal.gains[k]);

        // The default processor uses 128 lines. The mode processor uses harmonic.baseFreq (256)
        // and is registered only for B and BM, matching their 256-line entries in modeTable.
        MultiBandProcessor defaultProcessor = new MultiBandProcessor(signal.width, signal.height, signal.startX, signal.startY, 7F, factors, 1.0F);
        MultiBandProcessor modeProcessor = new MultiBandProcessor(harmonic.baseFreq, signal.height, signal.startX, signal.startY, 7F, factors, 1.0F);
        compounder.registerDefault(defaultProcessor);
        compounder.register(modeProcessor, Setting.ScanMode.MODE_B.toString());
        compounder.register(modeProcessor, Setting.ScanMode.MODE_BM.toString());
        processor.postFilter = compounder;
        FrameLayout frameLayout = new FrameLayout();
        // The fallback layout is sized from signal.width and signal.height, 128 by 512, not from
        // the 256-column B and BM entries.
        frameLayout.configureLines(true, signal.width, signal.height);
        frameLayout.configureSamples(true, signal.height);
        processor.fallbackConfig = frameLayout;
        config.profile = processor;
        return config;
    }

    ProbeConfig2 buildPlanB(String s)
    {
        // Same structure as buildPlanA, but with fixed start values, signal.enabled false, no
        // clock rate, levels of 512, and identical harmonic on and off curves.
        BaseSettings.SignalConfig signal = new BaseSettings.SignalConfig();
        signal.startX = 10F;
        signal.startY = 2.6354473F;
        signal.enabled = false;
        signal.width = 128;
        signal.height = 512;
        signal.gains[0] = 1E+07F;
        signal.gains[1] = 6.6666665E06F;
        signal.gains[2] = 5000000F;
        signal.gains[3] = 4000000F;
        signal.levels[0] = 512;
        signal.levels[1] = 512;
        signal.levels[2] = 512;
        signal.levels[3] = 512;
        signal.scales[0] = 40F;
        signal.scales[1] = 60F;
        signal.scales[2] = 80F;
        signal.scales[3] = 100F;
        signal.rate = 4E+07F;
        signal.delays[0] = 4;
        signal.delays[1] = 6;
        signal.delays[2] = 8;
        signal.delays[3] = 10;
        signal.values = (new LookupTableBuilder(4)).build();
        BaseSettings.ChannelConfig channels = new BaseSettings.ChannelConfig();
        channels.mode = 1;
        channels.count = 2;
        channels.harmonicOffCurves[0][0] = 6F;
        channels.harmonicOffCurves[0][1] = 15F;
        channels.harmonicOffCurves[1][0] = 12F;
        channels.harmonicOffCurves[1][1] = 25F;
        channels.harmonicOffCurves[2][0] = 15F;
        channels.harmonicOffCurves[2][1] = 30F;
        channels.harmonicOffCurves[3][0] = 20F;
        channels.harmonicOffCurves[3][1] = 50F;
        channels.secondaryCount = 2;
        channels.harmonicOnCurves[0][0] = 6F;
        channels.harmonicOnCurves[0][1] = 15F;
        channels.harmonicOnCurves[1][0] = 12F;
        channels.harmonicOnCurves[1][1] = 25F;
        channels.harmonicOnCurves[2][0] = 15F;
        channels.harmonicOnCurves[2][1] = 30F;
        channels.harmonicOnCurves[3][0] = 20F;
        channels.harmonicOnCurves[3][1] = 50F;
        // A single 0 entry, compared with 0, 7 and -7 in buildPlanA.
        channels.selectMode = 1;
        channels.selectList[0] = 0;
        channels.threshold = 6.5F;
        channels.ratio = 8F;
        BaseSettings.BandConfig band = new BaseSettings.BandConfig();
        band.focusStart = 0;
        band.rows = 4;
        band.points[0] = 12F;
        band.points[1] = 20F;
        band.points[2] = 30F;
        band.points[3] = 50F;
        band.offsetA = 10;
        band.scaleA = 16;
        // Integer division: 512 / 3 gives 170.
        band.scaleB = signal.height / 3;
        band.scaleC = 16;
        band.scaleD = 64;
        band.binCount = 4;
        band.binTable[0] = 1250;
        band.binTable[1] = 2000;
        band.binTable[2] = 3200;
        band.binTable[3] = 4000;
        band.speechLevel = 8F;
        band.stageCount = 16;
        band.valueCount = 1;
        band.valueList[0] = 0;
        band.rowCount = 4;
        band.rowValues[0] = 12F;
        band.rowValues[1] = 20F;
        band.rowValues[2] = 30F;
        band.rowValues[3] = 50F;
        band.channelCount = 4;
        band.channelRanges[0] = 1250;
        band.channelRanges[1] = 2000;
        band.channelRanges[2] = 3200;
        band.channelRanges[3] = 4000;
        band.channelScale = 8;
        band.focusDepth = 8F;
        band.pathCount = 1;
        band.pathAngles[0] = 0;
        band.depthCount = 3;
        band.weights[0] = 255;
        band.weights[1] = 128;
        band.weights[2] = 64;
        band.enabled = true;
        band.compressEnabled = true;
        BaseSettings.HarmonicConfig harmonic = new BaseSettings.HarmonicConfig();
        harmonic.baseFreq = 256;
        harmonic.harmonicFreq = 128;
        harmonic.step = 32;
        harmonic.pulseFreq = 128;
        harmonic.powerStep = 32;
        BaseSettings base = new ProfileBuilder();
        base.signal = signal;
        base.signalEnabled = true;
        base.channel = channels;
        base.extended = true;
        base.band = band;
        base.main = true;
        base.harmonic = harmonic;
        base.noiseFlag = true;
        ProbeConfig2 config = base.build(s);
        // Unlike buildPlanA, postFilter is never assigned and the compound flag is not touched.
        ImageProcessor processor = new ImageProcessor();
        ModeTable2 modeTable = new ModeTable2();
        modeTable.addMode(Setting.ScanMode.MODE_B.toString(), signal.height, 256, 0);
        modeTable.addMode(Setting.ScanMode.MODE_BM.toString(), signal.height, 256, 0);
        modeTable.addMode(Setting.ScanMode.MODE_BC.toString(), signal.height, signal.width, 32);
        modeTable.addMode(Setting.ScanMode.MODE_BP.toString(), signal.height, signal.width, 32);
        modeTable.addMode(Setting.ScanMode.MODE_BD.toString(), signal.height, signal.width, 32);
        processor.rawDecoder = modeTable;
        LinkConfig link = new LinkConfig();
        processor.bandConfig = CompounderFactory.create(link);
        processor.statsCollector = SignalTransformer.create(link);
        processor.layoutHelper = new BlockDataBuffer();
        processor.displayHelper = new PreviewCommandBuilder();
        processor.displayHelper.notifyChange(true, harmonic.harmonicFreq);
        processor.scanConverter = new AveragingFilter(0);
        FrameLayout frameLayout = new FrameLayout();
        frameLayout.configureLines(true, signal.width, signal.height);
        frameLayout.configureSamples(true, signal.height);
        processor.fallbackConfig = frameLayout;
        config.profile = processor;
        return config;
    }

    ProbeNode makeProbeA(String s)
    {
        // The profile is named after the node: s, a dot, then the string of ScanMode.DEFAULT.
        String s1 = (new StringBuilder()).append(s).append(".").append(ProbeConfig2.ScanMode.DEFAULT.toString()).toString();
        ProbeConfig2.ScanMode.BUILD_IN_PA.toString();
        ProbeConfig2 u = buildPlanA(s1);
        NodeGraph graph = u.config;
        List list = new ArrayList();
        list.add(u);
        // A ChainProcessor over a single profile. Its first flag is true here and false in
        // makeProbeB, which is the only difference between the two builders apart from the plan
        // used.
        ScanItem z = new ChainProcessor(true, false, list, false);
        ChainLinker queue = new ChainLinker();
        // The linker observes the processor and holds the profile's graph under the DEFAULT key,
        // matching the one profile in the list.
        queue.attach(graph, ProbeConfig2.ScanMode.DEFAULT.toString());
        z.addObserver(queue);
        NodeGraph chainGraph = NodeGraph.fromNodes(z);
        // The node pairs the outer name s with a one-node graph wrapping the processor and with
        // the profile itself; buildChain later reads this node's config field.
        return new ProbeNode(s, chainGraph, u);
    }

    ProbeNode makeProbeB(String s)
    {
        // Appending the enum directly uses its toString, which gives the same text that makeProbeA
        // builds.
        String s1 = (new StringBuilder()).append(s).append(".").append(ProbeConfig2.ScanMode.DEFAULT).toString();
        ProbeConfig2 profile = buildPlanB(s1);
        NodeGraph graph = profile.config;
        List list = new ArrayList();
        list.add(profile);
        ScanItem z = new ChainProcessor(false, false, list, false);
        ChainLinker child = new ChainLinker();
        child.attach(graph, ProbeConfig2.ScanMode.DEFAULT.toString());
        z.addObserver(child);
        graph = NodeGraph.fromNodes(z);
        return new ProbeNode(s, graph, profile);
    }

    /**
     * Gain lookup installed by createSession: i 0 with j 1 gives 7, i 0 with j 2 gives -7, and
     * every other pair gives 0.
     */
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
