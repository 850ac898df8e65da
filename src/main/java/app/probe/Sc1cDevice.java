/*
 * Describes one wireless probe model. The constructor parses the device name into a code and a
 * letter, builds a single probe node whose link configuration comes from buildLink, and then
 * builds the device pipeline around that probe. createProbe wraps the built ProbeConfig2 in a
 * chain processor that a linker observes. buildChain wraps the probe list in a front end that a
 * collector observes, next to a channel set and a live switch. createSession builds a further
 * graph for each session and installs PowerCurveWcp as the data pipe's gain function.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

public class Sc1cDevice extends BaseDevice {

    public Sc1cDevice(String deviceName) {
        // The name is split at its first space: the character after the space becomes the letter,
        // and everything from three past the space onward follows the WCP prefix. For "Probe X-42"
        // the space is at 5, so the letter is 'X' and the code is "WCP42". With no space, num is
        // -1 and the code takes the name from index 2. A name too short for these offsets throws
        // StringIndexOutOfBoundsException.
        int num = deviceName.indexOf(" ");
        this.code = "WCP" + deviceName.substring(num + 3);
        this.model = "SC-1C";
        this.letter = deviceName.charAt(num + 1);
        this.name = deviceName;
        // The tag joins the wifi probe type, the suffix and the TRANS_A slot with dots.
        // createProbe uses it as the probe node's name, and with a scan-mode suffix added, as the
        // link name.
        String channelTag = BaseDevice.ProbeType.PROBE_WIFI.toString() + "." + getSuffix()
                            + "." + ChainSlot.TRANS_A.toString();
        ProbeNode sc1cProbeNode = createProbe(channelTag);
        this.probes = new ArrayList<>();
        this.probes.add(sc1cProbeNode);
        // This must come after probes is filled, because buildChain reads the first entry of
        // this.probes; createProbe above does not touch the list.
        this.pipeline = buildChain();
    }

    /**
     * Each call runs buildChain again for the session's registry instead of reusing this.pipeline,
     * so the front end, switch and channel set are new per session while the probe list is shared.
     */
    @Override
    public Channel createSession(MessageCodec codec) {
        UltrasoundDevice controller = new UltrasoundDevice(codec);
        ItemRegistry registry = ItemRegistry.forPipeline(buildChain());
        controller.setSettingsManager(registry);
        ConfigHolder dataPipe = ProfileFactory.create();
        dataPipe.gainFunction = new PowerCurveWcp();
        controller.setDataPipe(dataPipe);
        controller.device = this;
        return controller;
    }

    @Override
    protected MessageCodec createStatus() {
        return new CodecDefault();
    }

    /**
     * Requires a non-empty probes list. The collector observes the front end and receives the
     * first probe's link graph under the TRANS_A key, the same slot used in the constructor's tag.
     * The graph lists the channel set, the live switch and the front end, in that order.
     */
    protected NodeGraph buildChain() {
        ScanItem customWireless = new BeamformerFrontEnd(false, true, this.probes, 0);
        ChainCollector collector = new ChainCollector();
        customWireless.addObserver(collector);
        collector.attach(this.probes.get(0).config, ChainSlot.TRANS_A.toString());
        LiveSwitch liveSwitch = new LiveSwitch(true, true, false);
        ChannelSet channelSet = new ChannelSet(true, false,
                Setting.WifiModule.WIFI_MODUAL_BM23.toString(),
                BaseDevice.extractId(this.name));
        return NodeGraph.fromNodes(channelSet, liveSwitch, customWireless);
    }

    /**
     * Fills the signal, channel and band settings, hands them to a ProfileBuilder to get the
     * ProbeConfig2 and its node graph, then attaches a FrameProcessor as the profile. The compound
     * and processor steps follow build because they read cfg.config and the finished radio fields.
     */
    private ProbeConfig2 buildLink(String name) {
        // ---- Build params via ImageConfig ----

        // Radio params
        BaseSettings.SignalConfig radio = new BaseSettings.SignalConfig();
        radio.startX = 10.0f;
        radio.startY = 2.1293015f;
        radio.enabled = false;
        radio.width = 160;
        radio.height = 512;
        radio.gains[0] = 2.0E7f; radio.gains[1] = 1.0E7f;
        radio.gains[2] = 6.6666665E6f; radio.gains[3] = 4.0E6f;
        radio.levels[0] = 512; radio.levels[1] = 512;
        radio.levels[2] = 512; radio.levels[3] = 512;
        radio.scales[0] = 20.0f; radio.scales[1] = 40.0f;
        radio.scales[2] = 60.0f; radio.scales[3] = 100.0f;
        radio.rate = 4.0E7f;
        radio.delays[0] = 2; radio.delays[1] = 4;
        radio.delays[2] = 6; radio.delays[3] = 10;
        // arraycopy copies exactly 256 entries into the existing radio.values array, so both the
        // built table and radio.values must hold at least 256 elements, or it throws
        // IndexOutOfBoundsException.
        System.arraycopy(new LookupTableBuilder(5).build(), 0, radio.values, 0, 256);

        // Exposure settings
        BaseSettings.ChannelConfig exposure = new BaseSettings.ChannelConfig();
        exposure.count = 2;
        exposure.harmonicOffCurves[0][0] = 12.0f; exposure.harmonicOffCurves[0][1] = 25.0f;
        exposure.harmonicOffCurves[1][0] = 15.0f; exposure.harmonicOffCurves[1][1] = 30.0f;
        exposure.harmonicOffCurves[2][0] = 20.0f; exposure.harmonicOffCurves[2][1] = 40.0f;
        exposure.harmonicOffCurves[3][0] = 25.0f; exposure.harmonicOffCurves[3][1] = 15.0f;
        exposure.secondaryCount = 2;
        exposure.harmonicOnCurves[0][0] = 6.0f; exposure.harmonicOnCurves[0][1] = 15.0f;
        exposure.harmonicOnCurves[1][0] = 12.0f; exposure.harmonicOnCurves[1][1] = 25.0f;
        exposure.harmonicOnCurves[2][0] = 15.0f; exposure.harmonicOnCurves[2][1] = 30.0f;
        exposure.harmonicOnCurves[3][0] = 20.0f; exposure.harmonicOnCurves[3][1] = 40.0f;
        exposure.selectMode = 3;
        exposure.selectList[0] = 0; exposure.selectList[1] = 7; exposure.selectList[2] = -7;
        exposure.threshold = 6.6f;
        exposure.ratio = 8.0f;

        // Buffer params
        BaseSettings.BandConfig buffers = new BaseSettings.BandConfig();
        buffers.focusStart = 1;
        buffers.rows = 4;
        buffers.points[0] = 12.0f; buffers.points[1] = 20.0f;
        buffers.points[2] = 30.0f; buffers.points[3] = 40.0f;
        buffers.offsetA = 10;
        buffers.scaleA = 16;
        // Integer division: 512 / 3 gives 170.
        buffers.scaleB = radio.height / 3;
        buffers.scaleC = 16;
        buffers.scaleD = 64;
        buffers.binCount = 8;
        buffers.binTable[0] = 1250; buffers.binTable[1] = 2000;
        buffers.binTable[2] = 3200; buffers.binTable[3] = 4000;
        buffers.binTable[4] = 2500; buffers.binTable[5] = 4000;
        buffers.binTable[6] = 6400; buffers.binTable[7] = 8000;
        buffers.speechLevel = 5.0f;
        buffers.filterOrder = 4;
        buffers.filterWeights[0] = 5.0f; buffers.filterWeights[1] = 5.0f;
        buffers.filterWeights[2] = 5.0f; buffers.filterWeights[3] = 4.4f;
        buffers.stageCount = 16;
        buffers.valueCount = 5;
        buffers.valueList[0] = 0; buffers.valueList[1] = 7; buffers.valueList[2] = 12;
        buffers.valueList[3] = -7; buffers.valueList[4] = -12;
        buffers.rowCount = 4;
        buffers.rowValues[0] = 12.0f; buffers.rowValues[1] = 20.0f;
        buffers.rowValues[2] = 30.0f; buffers.rowValues[3] = 40.0f;
        buffers.channelCount = 8;
        buffers.channelRanges[0] = 1250; buffers.channelRanges[1] = 2000;
        buffers.channelRanges[2] = 3200; buffers.channelRanges[3] = 4000;
        buffers.channelRanges[4] = 2500; buffers.channelRanges[5] = 4000;
        buffers.channelRanges[6] = 6400; buffers.channelRanges[7] = 8000;
        buffers.channelScale = 8;
        buffers.focusDepth = 5.0f;
        buffers.sampleCount = 4;
        buffers.samples[0] = 5.0f; buffers.samples[1] = 5.0f;
        buffers.samples[2] = 5.0f; buffers.samples[3] = 4.4f;
        buffers.pathCount = 5;
        buffers.pathAngles[0] = 0; buffers.pathAngles[1] = 7; buffers.pathAngles[2] = 12;
        buffers.pathAngles[3] = -7; buffers.pathAngles[4] = -12;
        buffers.depthCount = 3;
        buffers.weights[0] = 255; buffers.weights[1] = 128; buffers.weights[2] = 64;
        buffers.enabled = true;
        buffers.compressEnabled = true;

        // Build ImageConfig
        BaseSettings cfg2 = new ProfileBuilder();
        cfg2.signal = radio;
        cfg2.signalEnabled = true;
        cfg2.channel = exposure;
        cfg2.extended = true;
        cfg2.band = buffers;
        cfg2.main = true;

        // Build ProbeConfig2
        ProbeConfig2 cfg = cfg2.build(name);

        // The compound feature node is looked up by key. Only when it exists and resolves to a
        // visible item is that item cast to CompoundScanItem and its flag set with notification; a
        // visible item of another type would throw ClassCastException.
        ScanItem compoundNode = (ScanItem) cfg.config.nodesByKey.get(
                Setting.ImageFeature.COMPOUND.toString());
        if (compoundNode != null && compoundNode.resolveVisible() != null) {
            ((CompoundScanItem) compoundNode.resolveVisible()).setFlagAndNotify(true);
        }

        int numBands = 4;
        FrameProcessor widgetRadio = new FrameProcessor();
        // One image table for every mode, built from radio height 512, width 160 and 32.
        widgetRadio.imageSource = ModeTable2.create(
                radio.height, radio.width, 32);
        LinkConfig linkConfig = new LinkConfig();
        linkConfig.lanes = 2;
        linkConfig.channels = 2;
        // enabled is assigned after configure, so it ends false whatever configure set.
        linkConfig.configure(false, -1);
        linkConfig.enabled = false;
        widgetRadio.spectrumSource = CompounderFactory.create(linkConfig);
        widgetRadio.colorSource = SignalTransformer.create(linkConfig);
        widgetRadio.pwSource = new BlockDataBuffer();
        widgetRadio.dopplerOverlay = new SettingsPacketBuilder();
        widgetRadio.scanConverter = new AveragingFilter(0);
        float[] multipliers = new float[numBands];
        // Each band multiplier is 7.7E5 divided by that band's gain: 7.7E5/2.0E7 = 0.0385, /1.0E7
        // = 0.077, /6.6666665E6 ≈ 0.1155, /4.0E6 = 0.1925. The loop reads gains[0..3], so gains
        // needs at least four entries.
        for (int i = 0; i < numBands; i++) {
            multipliers[i] = (float)(7.7E5 / (double) radio.gains[i]);
        }
        // Width, height and start values come from the signal config, so editing those radio
        // fields changes both the profile settings and this processor.
        widgetRadio.processor = new MultiBandProcessor(
                radio.width, radio.height,
                radio.startX, radio.startY,
                7.0f, multipliers, 1.0f);
        cfg.profile = widgetRadio;


        return cfg;
    }
    
    /**
     * The mode argument is ignored. Sample 0x81 yields 7, sample 0x83 yields -7, and every other
     * sample yields 0.
     */
    public static class PowerCurveWcp implements GainFunction {
        @Override
        public float gainAt(int mode, int sample) {
            if (sample == 0x81) return 7.0f;
            if (sample == 0x83) return -7.0f;
            return 0.0f;
        }
    }

    /**
     * Builds the link config under the name plus the DEFAULT scan mode and makes it the only
     * config of a chain processor. A linker observing that processor is given the config's graph
     * under the DEFAULT key. The returned node carries the unsuffixed name, the one-node chain and
     * the config itself, which buildChain later hands to its collector.
     */
    private ProbeNode createProbe(String name) {
        // Build the link config for the default scan mode.
        String linkName = name + "." + ProbeConfig2.ScanMode.DEFAULT.toString();
        ProbeConfig2 config = buildLink(linkName);

        NodeGraph linkChain = config.config;

        List<ProbeConfig2> configs = new ArrayList<>();
        configs.add(config);

        ScanItem chainProcessorNode = new ChainProcessor(false, false, configs, false);

        // Link the config's graph to the chain processor.
        ChainLinker chainLinker = new ChainLinker();
        chainLinker.attach(linkChain, ProbeConfig2.ScanMode.DEFAULT.toString());
        chainProcessorNode.addObserver(chainLinker);

        NodeGraph chain = NodeGraph.fromNodes(chainProcessorNode);

        return new ProbeNode(name, chain, config);
    }

}
