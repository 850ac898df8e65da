package app.probe;

import app.probe.AveragingFilter;

import java.util.ArrayList;
import java.util.List;

class WifiProbeDevice7 extends BaseDevice {
    /**
     * The address is split at its first space. The character after the space becomes
     * channelLetter, and the text from two places after that becomes the label. For "X A-12",
     * begin is 1, channelLetter is 'A' and label is "EXP12". With no space, begin is -1, so
     * channelLetter is the first character.
     */
    public WifiProbeDevice7(String addr) {
        int begin = addr.indexOf(" ");
        this.label = "EXP"+addr.substring(begin+3);
        this.model = "EX-32";



        channelLetter = addr.charAt(begin + 1);
        deviceName = addr;
        // Names are dotted: probe type, prefix, session kind. buildProbe then appends the scan
        // mode.
        String wdhName = BaseDevice.ProbeType.PROBE_WIFI.toString()+"."+getPrefix()+"."+ ChainSlot.TRANS_DEFAULT.toString();
        ProbeNode wdhn = buildProbe(wdhName);
        probes = new ArrayList<>();
        probes.add(wdhn);
        // Built after probes is filled, because buildFilterChain reads probes.get(0).
        chain = buildFilterChain();
    }

    private ProbeNode buildProbe(String name) {
        String wdhConfigName = name+"."+ ProbeConfig2.ScanMode.DEFAULT.toString();
        ProbeConfig2 wdhConfig = buildSettings(wdhConfigName);
        NodeGraph filterChain = wdhConfig.config;

        List settings = new ArrayList<>();
        settings.add(wdhConfig);
        ScanItem bfProcessor = new ChainProcessor(false,false,settings,false);
        ChainLinker executor = new ChainLinker();
        executor.link(filterChain, ProbeConfig2.ScanMode.DEFAULT.toString());

        bfProcessor.addObserver(executor);
        NodeGraph bfChain = NodeGraph.fromNodes(bfProcessor, null);
        ProbeNode node = new ProbeNode(name, bfChain, wdhConfig);
        return node;
    }

    private ProbeConfig2 buildSettings(String name) {
        //初始化发射信号参数
        BaseSettings.SignalConfig signal = new BaseSettings.SignalConfig();
        signal.frameRate = 60;
        // π/3 radians, which is 60 degrees.
        signal.steerAngle = (float) (Math.PI/3);
        signal.enabled = false;
        signal.depth = 160;
        signal.width = 512;
        // Only indexes 0 to 3 are set in each of these tables.
        signal.frequencies[0] = 4444444.5f;
        signal.frequencies[1] = 2857142.8f;
        signal.frequencies[2] = 2500000f;
        signal.frequencies[3] = 2222222.2f;
        signal.sampleCounts[0] = 512;
        signal.sampleCounts[1] = 512;
        signal.sampleCounts[2] = 512;
        signal.sampleCounts[3] = 512;
        signal.scales[0] = 90;
        signal.scales[1] = 140;
        signal.scales[2] = 160;
        signal.scales[3] = 180;
        signal.maxFrequency = 40000000f;
        signal.bitDepths[0] = 9;
        signal.bitDepths[1] = 14;
        signal.bitDepths[2] = 16;
        signal.bitDepths[3] = 18;
        byte[] lkts = new LookupTableBuilder(5).build();
        // Only the first 256 bytes are copied, so build() must return at least 256 and lookup must
        // hold 256.
        System.arraycopy(lkts, 0, signal.lookup, 0, 256);

        //初始化接收信号参数
        BaseSettings.ChannelConfig recvSeq = new BaseSettings.ChannelConfig();
        recvSeq.channels = 1;
        recvSeq.lines = 1;
        // Only column 0 of each gain table is set, with four rows for both A and B.
        recvSeq.gainTableA[0][0] = 20;
        recvSeq.gainTableA[1][0] = 40;
        recvSeq.gainTableA[2][0] = 60;
        recvSeq.gainTableA[3][0] = 80;
        recvSeq.modeA = 1;
        recvSeq.gainTableB[0][0] = 20;
        recvSeq.gainTableB[1][0] = 40;
        recvSeq.gainTableB[2][0] = 60;
        recvSeq.gainTableB[3][0] = 80;
        recvSeq.levelCount = 1;
        recvSeq.indexes[0] = 0;
        recvSeq.minGain = 3.5f;
        recvSeq.maxGain = 5.0f;

        BaseSettings settings = new BaseSettings();
        settings.signal = signal;
        settings.compound = true;
        settings.channel = recvSeq;
        settings.dynamic = true;

        ProbeConfig2 cfg = settings.build(name);
        FrameProcessor bv = new FrameProcessor();
        // The image table uses the signal width and depth, 512 by 160.
        bv.imageSource = ModeTable2.createTable(signal.width, signal.depth,32);
        bv.packetBuilder = new ProbePacketBuilder();
        bv.scanConverter = new AveragingFilter(0);
        cfg.profile = bv;
        return cfg;
    }

    @Override
    public Channel createSession(MessageCodec link) {
        UltrasoundDevice device = new UltrasoundDevice(link);
        // Each session gets a newly built filter chain rather than the one held in chain.
        device.setSettingsManager(ItemRegistry.forPipeline(buildFilterChain()));
        ((UltrasoundDevice) device).display = new ProbePacketBuilder();
        device.setDataPipe(new DataPipeImpl());
        device.attach(this);
        return device;
    }

    @Override
    protected MessageCodec createLink() {
        return new LinkCodec();
    }

    protected NodeGraph buildFilterChain() {
        ScanItem bfProcessor = new BeamformerFrontEnd(false,false,probes, 0);
        ChainCollector executor = new ChainCollector();
        bfProcessor.addObserver(executor);

        // Only the first probe's config is collected; the constructor adds exactly one probe.
        executor.collect(probes.get(0).config, ChainSlot.TRANS_DEFAULT.toString());


        LiveSwitch cgImpl = new LiveSwitch(true,true,false);
        ChannelSet channelProcessor = new ChannelSet(true,
                false,
                Setting.WifiModule.WIFI_MODUAL_3235.toString(),
                BaseDevice.resolveName(deviceName));
        return NodeGraph.fromNodes(channelProcessor, cgImpl,bfProcessor);
    }
}
