/*
 * Sets up one wireless probe device from an address string. The constructor derives code, letter
 * and name from it, builds a single probe node whose configuration is fixed in buildSettings, and
 * keeps a filter chain in pipeline. buildFilterChain reads probes.get(0), so probes must be filled
 * before it runs. createSession builds a further, separate chain for each session's settings
 * manager.
 */
package app.probe;

import app.probe.AveragingFilter;

import java.util.ArrayList;
import java.util.List;

class WifiProbeDevice7 extends BaseDevice {
    public WifiProbeDevice7(String addr) {
        // The address is split at its first space: letter is the character after it, and code
        // takes the text from three characters past it. For example, "ab X-12" gives begin 2,
        // letter 'X' and code "EXP12". With no space, begin is -1, so letter is the first
        // character and code starts at index 2.
        int begin = addr.indexOf(" ");
        this.code = "EXP"+addr.substring(begin+3);
        this.model = "EX-32";



        letter = addr.charAt(begin + 1);
        this.name = addr;
        String wdhName = BaseDevice.ProbeType.PROBE_WIFI.toString()+"."+getSuffix()+"."+ ChainSlot.TRANS_DEFAULT.toString();
        ProbeNode wdhn = buildProbe(wdhName);
        probes = new ArrayList<>();
        probes.add(wdhn);
        // Runs after probes is set and after name, which extractId reads.
        pipeline = buildFilterChain();
    }

    private ProbeNode buildProbe(String name) {
        // The config name is the probe name plus the default scan-mode suffix.
        String wdhConfigName = name+"."+ ProbeConfig2.ScanMode.DEFAULT.toString();
        ProbeConfig2 wdhConfig = buildSettings(wdhConfigName);
        NodeGraph filterChain = wdhConfig.config;

        List settings = new ArrayList<>();
        settings.add(wdhConfig);
        ScanItem bfProcessor = new ChainProcessor(false,false,settings,false);
        ChainLinker executor = new ChainLinker();
        executor.attach(filterChain, ProbeConfig2.ScanMode.DEFAULT.toString());

        bfProcessor.addObserver(executor);
        NodeGraph bfChain = NodeGraph.fromNodes(bfProcessor, null);
        ProbeNode node = new ProbeNode(name, bfChain, wdhConfig);
        return node;
    }

    private ProbeConfig2 buildSettings(String name) {
        //初始化发射信号参数
        BaseSettings.SignalConfig signal = new BaseSettings.SignalConfig();
        signal.startX = 60;
        signal.startY = (float) (Math.PI/3);
        signal.enabled = false;
        signal.width = 160;
        signal.height = 512;
        // Each of the gains, levels, scales and delays tables is filled at indices 0 to 3 only.
        signal.gains[0] = 4444444.5f;
        signal.gains[1] = 2857142.8f;
        signal.gains[2] = 2500000f;
        signal.gains[3] = 2222222.2f;
        signal.levels[0] = 512;
        signal.levels[1] = 512;
        signal.levels[2] = 512;
        signal.levels[3] = 512;
        signal.scales[0] = 90;
        signal.scales[1] = 140;
        signal.scales[2] = 160;
        signal.scales[3] = 180;
        signal.rate = 40000000f;
        signal.delays[0] = 9;
        signal.delays[1] = 14;
        signal.delays[2] = 16;
        signal.delays[3] = 18;
        int[] lkts = new LookupTableBuilder(5).build();
        // Copies the first 256 entries of the built table, so both the table and signal.values
        // must hold at least 256.
        System.arraycopy(lkts, 0, signal.values, 0, 256);

        //初始化接收信号参数
        BaseSettings.ChannelConfig recvSeq = new BaseSettings.ChannelConfig();
        recvSeq.mode = 1;
        recvSeq.count = 1;
        // Only the first element of each of the four curve rows is set, with the same values for
        // harmonic off and on.
        recvSeq.harmonicOffCurves[0][0] = 20;
        recvSeq.harmonicOffCurves[1][0] = 40;
        recvSeq.harmonicOffCurves[2][0] = 60;
        recvSeq.harmonicOffCurves[3][0] = 80;
        recvSeq.secondaryCount = 1;
        recvSeq.harmonicOnCurves[0][0] = 20;
        recvSeq.harmonicOnCurves[1][0] = 40;
        recvSeq.harmonicOnCurves[2][0] = 60;
        recvSeq.harmonicOnCurves[3][0] = 80;
        recvSeq.selectMode = 1;
        recvSeq.selectList[0] = 0;
        recvSeq.threshold = 3.5f;
        recvSeq.ratio = 5.0f;

        BaseSettings settings = new ProfileBuilder();
        settings.signal = signal;
        settings.signalEnabled = true;
        settings.channel = recvSeq;
        settings.extended = true;

        ProbeConfig2 cfg = settings.build(name);
        FrameProcessor bv = new FrameProcessor();
        // The frame source is sized from the signal height and width set above, so the two stay
        // consistent.
        bv.imageSource = ModeTable2.create(signal.height, signal.width,32);
        bv.dopplerOverlay = new ProbePacketBuilder();
        bv.scanConverter = new AveragingFilter(0);
        cfg.profile = bv;
        return cfg;
    }

    @Override
    public Channel createSession(MessageCodec link) {
        UltrasoundDevice device = new UltrasoundDevice(link);
        // A new chain is built here instead of reusing pipeline, so each session's settings
        // manager gets its own graph.
        device.setSettingsManager(ItemRegistry.forPipeline(buildFilterChain()));
        ((UltrasoundDevice) device).display = new ProbePacketBuilder();
        device.setDataPipe(ProfileFactory.create());
        // Links the session back to this device.
        device.device = this;
        return device;
    }

    @Override
    protected MessageCodec createStatus() {
        return new CodecDefault();
    }

    protected NodeGraph buildFilterChain() {
        ScanItem bfProcessor = new BeamformerFrontEnd(false,false,probes, 0);
        ChainCollector executor = new ChainCollector();
        bfProcessor.addObserver(executor);

        // The collector is attached to the first probe's config under the default slot, the same
        // slot name used in the constructor.
        executor.attach(probes.get(0).config, ChainSlot.TRANS_DEFAULT.toString());


        LiveSwitch cgImpl = new LiveSwitch(true,true,false);
        ChannelSet channelProcessor = new ChannelSet(true,
                false,
                Setting.WifiModule.WIFI_MODUAL_3235.toString(),
                BaseDevice.extractId(this.name));
        // The graph order is channel set, then live switch, then beamformer.
        return NodeGraph.fromNodes(channelProcessor, cgImpl,bfProcessor);
    }
}
