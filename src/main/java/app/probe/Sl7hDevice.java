/*
 * Describes a second wireless probe model built along the same path. The constructor derives an
 * upper-cased code and a letter from the name, builds one probe whose link config comes from
 * buildLink, and then builds the pipeline from that probe. Compared with the SC-1C build,
 * buildLink here adds a harmonic config and a noise flag and registers separate image sizes per
 * scan mode. It also installs a MasterCompounder that gives modes B and BM their own processor.
 * createSession installs PowerCurveWhp as the gain function.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

class Sl7hDevice extends BaseDevice {

    Sl7hDevice(String deviceName) {
        // For "Probe y-7q" the space is at 5, so the letter is 'y' and the code is "WHP7Q".
        // Upper-casing applies to the joined code but not to the letter. With no space the code
        // takes the name from index 2, and a name too short for the offsets throws
        // StringIndexOutOfBoundsException.
        int num = deviceName.indexOf(" ");
        this.code = ("WHP" + deviceName.substring(num + 3)).toUpperCase();
        this.model = "SL-7H";
        this.letter = deviceName.charAt(num + 1);
        this.name = deviceName;
        // The tag uses the TRANS_DEFAULT slot, and buildChain must attach the probe config under
        // that same slot name.
        String channelTag = BaseDevice.ProbeType.PROBE_WIFI.toString() + "." + getSuffix()
                + "." + ChainSlot.TRANS_DEFAULT.toString();
        ProbeNode probeNode = createProbe(channelTag);
        this.probes = new ArrayList<>();
        this.probes.add(probeNode);
        // This comes last because buildChain reads this.probes.get(0), which is only set on the
        // line above.
        this.pipeline = buildChain();
    }

    /**
     * Each call builds a new chain for the session's registry rather than reusing this.pipeline;
     * only the probe list is shared with the device.
     */
    @Override
    public Channel createSession(MessageCodec codec) {
        UltrasoundDevice controller = new UltrasoundDevice(codec);
        ItemRegistry registry = ItemRegistry.forPipeline(buildChain());
        controller.setSettingsManager(registry);
        ConfigHolder dataPipe = ProfileFactory.create();
        dataPipe.gainFunction = new PowerCurveWhp();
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
     * first probe's link graph under TRANS_DEFAULT. The returned graph holds the channel set, the
     * live switch and the front end, in that order.
     */
    public NodeGraph buildChain() {
        BeamformerFrontEnd customWireless = new BeamformerFrontEnd(false, false, this.probes, 0);
        ChainCollector collector = new ChainCollector();
        customWireless.addObserver(collector);
        collector.attach(this.probes.get(0).config, ChainSlot.TRANS_DEFAULT.toString());
        LiveSwitch liveSwitch = new LiveSwitch(true, true, false);
        ChannelSet channelSet = new ChannelSet(true, false,
                Setting.WifiModule.WIFI_MODUAL_BM23.toString(), BaseDevice.extractId(this.name));
        return NodeGraph.fromNodes(channelSet, liveSwitch, customWireless);
    }

    /**
     * The mode argument is ignored. Sample 0x90 yields 7, sample 0xA0 yields -7, and every other
     * sample yields 0.
     */
    static class PowerCurveWhp implements GainFunction {
        @Override
        public float gainAt(int mode, int sample) {
            if (sample == 0x90) {
                return 7.0f;
            } else if (sample == 0xA0) {
                return -7.0f;
            }
            return 0.0f;
        }
    }

    /**
     * Builds the link under the name plus the DEFAULT scan mode and registers it as the only
     * config of a chain processor. A linker observing that processor holds the config's graph
     * under the DEFAULT key. The node keeps the unsuffixed name, the chain and the config.
     */
    ProbeNode createProbe(String name) {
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

    /**
     * Assembles signal, channel, band and harmonic settings into a ProfileBuilder and builds the
     * ProbeConfig2. It then enables compounding if present and attaches a FrameProcessor whose
     * image table and processors vary by scan mode. Everything after build reads cfg.config or
     * radio fields set above.
     */
    ProbeConfig2 buildLink(String name) {
        // ---- Build params via ImageConfig ----

        // Radio params
        BaseSettings.SignalConfig radio = new BaseSettings.SignalConfig();
        radio.startX = 100000.0f;
        // startY is derived through GainUtil.convert from 25.6, the same figure given to clockMhz
        // below. The two are set separately, so changing one leaves the other as it is.
        radio.startY = GainUtil.convert(25.6f);
        radio.enabled = true;
        radio.clockMhz = 25.6f;
        radio.width = 128;
        radio.height = 512;
        radio.gains[0] = 2.0E7f; radio.gains[1] = 1.3333333E7f;
        radio.gains[2] = 1.0E7f; radio.gains[3] = 6.6666665E6f;
        radio.levels[0] = 502; radio.levels[1] = 502;
        radio.levels[2] = 502; radio.levels[3] = 502;
        radio.scales[0] = 20.0f; radio.scales[1] = 30.0f;
        radio.scales[2] = 40.0f; radio.scales[3] = 60.0f;
        radio.rate = 4.0E7f;
        radio.delays[0] = 2; radio.delays[1] = 3;
        radio.delays[2] = 4; radio.delays[3] = 6;
        // The built table is assigned directly, replacing radio.values instead of copying into it,
        // so its length is whatever the builder returns.
        radio.values = new LookupTableBuilder(5).build();

        // Exposure settings
        BaseSettings.ChannelConfig exposure = new BaseSettings.ChannelConfig();
        exposure.mode = 0;
        exposure.count = 2;
        exposure.harmonicOffCurves[0][0] = 6.0f; exposure.harmonicOffCurves[0][1] = 12.0f;
        exposure.harmonicOffCurves[1][0] = 9.0f; exposure.harmonicOffCurves[1][1] = 15.0f;
        exposure.harmonicOffCurves[2][0] = 12.0f; exposure.harmonicOffCurves[2][1] = 20.0f;
        exposure.harmonicOffCurves[3][0] = 15.0f; exposure.harmonicOffCurves[3][1] = 30.0f;
        exposure.secondaryCount = 2;
        exposure.harmonicOnCurves[0][0] = 6.0f; exposure.harmonicOnCurves[0][1] = 12.0f;
        exposure.harmonicOnCurves[1][0] = 9.0f; exposure.harmonicOnCurves[1][1] = 15.0f;
        exposure.harmonicOnCurves[2][0] = 12.0f; exposure.harmonicOnCurves[2][1] = 20.0f;
        exposure.harmonicOnCurves[3][0] = 15.0f; exposure.harmonicOnCurves[3][1] = 25.0f;
        exposure.threshold = 10.0f;
        exposure.ratio = 13.2f;
        exposure.selectMode = 3;
        exposure.selectList[0] = 0; exposure.selectList[1] = 7; exposure.selectList[2] = -7;

        // Buffer params
        BaseSettings.BandConfig buffers = new BaseSettings.BandConfig();
        buffers.focusStart = 0;
        buffers.rows = 4;
        buffers.points[0] = 6.0f; buffers.points[1] = 12.0f;
        buffers.points[2] = 20.0f; buffers.points[3] = 30.0f;
        buffers.offsetA = 10;
        buffers.scaleA = 16;
        // Integer division: 512 / 2 gives 256.
        buffers.scaleB = radio.height / 2;
        buffers.scaleC = 16;
        buffers.scaleD = 64;
        buffers.binCount = 8;
        buffers.binTable[0] = 1250; buffers.binTable[1] = 1600;
        buffers.binTable[2] = 3200; buffers.binTable[3] = 4000;
        buffers.binTable[4] = 2500; buffers.binTable[5] = 3200;
        buffers.binTable[6] = 4000; buffers.binTable[7] = 6400;
        buffers.speechLevel = 6.6666665f;
        buffers.stageCount = 16;
        buffers.valueCount = 5;
        buffers.valueList[0] = 0; buffers.valueList[1] = 7; buffers.valueList[2] = 12;
        buffers.valueList[3] = -7; buffers.valueList[4] = -12;
        buffers.rowCount = 4;
        buffers.rowValues[0] = 6.0f; buffers.rowValues[1] = 12.0f;
        buffers.rowValues[2] = 20.0f; buffers.rowValues[3] = 30.0f;
        buffers.channelCount = 8;
        buffers.channelRanges[0] = 1250; buffers.channelRanges[1] = 2000;
        buffers.channelRanges[2] = 3200; buffers.channelRanges[3] = 4000;
        buffers.channelRanges[4] = 2500; buffers.channelRanges[5] = 4000;
        buffers.channelRanges[6] = 6400; buffers.channelRanges[7] = 8000;
        buffers.channelScale = 8;
        buffers.focusDepth = 6.6666665f;
        buffers.sampleCount = 4;
        buffers.samples[0] = 8.0f; buffers.samples[1] = 8.0f;
        buffers.samples[2] = 8.0f; buffers.samples[3] = 6.6666665f;
        buffers.pathCount = 5;
        buffers.pathAngles[0] = 0; buffers.pathAngles[1] = 7; buffers.pathAngles[2] = 12;
        buffers.pathAngles[3] = -7; buffers.pathAngles[4] = -12;
        buffers.depthCount = 3;
        buffers.weights[0] = 255; buffers.weights[1] = 128; buffers.weights[2] = 64;
        buffers.enabled = true;
        buffers.compressEnabled = true;

        // Color settings (SL7H)
        BaseSettings.HarmonicConfig colorSettings = new BaseSettings.HarmonicConfig();
        // baseFreq is also read below as the width of the B and BM processor, so changing it
        // changes that processor too.
        colorSettings.baseFreq = 256;
        colorSettings.harmonicFreq = 128;
        colorSettings.step = 32;
        colorSettings.pulseFreq = 128;
        colorSettings.powerStep = 32;

        // Build ImageConfig
        BaseSettings cfg2 = new ProfileBuilder();
        cfg2.signal = radio;
        cfg2.signalEnabled = true;
        cfg2.channel = exposure;
        cfg2.extended = true;
        cfg2.band = buffers;
        cfg2.main = true;
        cfg2.harmonic = colorSettings;
        cfg2.noiseFlag = true;

        // Build ProbeConfig2
        ProbeConfig2 cfg = cfg2.build(name);

        // Only a present node with a visible item is cast to CompoundScanItem and flagged; a
        // visible item of another type would throw ClassCastException.
        ScanItem compoundNode = (ScanItem) cfg.config.nodesByKey.get(
                Setting.ImageFeature.COMPOUND.toString());
        if (compoundNode != null && compoundNode.resolveVisible() != null) {
            ((CompoundScanItem) compoundNode.resolveVisible()).setFlagAndNotify(true);
        }

        // B and BM are registered as 512 by 256 with 0. The other modes use radio.width
        // (128) and 32.
        int main = radio.height;
        int dualMode = 256;
        FrameProcessor widget = new FrameProcessor();
        ModeTable2 elem = new ModeTable2();
        elem.addMode(Setting.ScanMode.MODE_B.toString(), main, dualMode, 0);
        elem.addMode(Setting.ScanMode.MODE_BM.toString(), main, dualMode, 0);
        elem.addMode(Setting.ScanMode.MODE_BC.toString(), main, radio.width, 32);
        elem.addMode(Setting.ScanMode.MODE_BP.toString(), main, radio.width, 32);
        elem.addMode(Setting.ScanMode.MODE_BD.toString(), main, radio.width, 32);
        widget.imageSource = elem;

        LinkConfig whpLinkConfig = new LinkConfig();
        whpLinkConfig.lanes = 2;
        whpLinkConfig.channels = 2;
        whpLinkConfig.configure(false, -1);
        // Assigned after configure, so enabled ends false whatever configure set.
        whpLinkConfig.enabled = false;
        widget.spectrumSource = CompounderFactory.create(whpLinkConfig);
        widget.colorSource = SignalTransformer.create(whpLinkConfig);
        widget.pwSource = new BlockDataBuffer();
        widget.dopplerOverlay = new SettingsPacketBuilder();
        widget.scanConverter = new AveragingFilter(1);

        // Compound per-mode processors
        MasterCompounder compound = new MasterCompounder();

        int numBands = 4;
        float[] multipliers = new float[numBands];
        // Each multiplier is 7.7E5 over that band's gain: 7.7E5/2.0E7 = 0.0385, /1.3333333E7 ≈
        // 0.05775, /1.0E7 = 0.077, /6.6666665E6 ≈ 0.1155. The loop reads gains[0..3], so gains
        // needs at least four entries.
        for (int i = 0; i < numBands; i++) {
            multipliers[i] = (float)(7.7E5 / (double) radio.gains[i]);
        }

        // Default processor — full sample count
        MultiBandProcessor generalDsp = new MultiBandProcessor(
                radio.width, radio.height,
                radio.startX, radio.startY,
                7.0f, multipliers, 1.0f);

        // B and BM processor — colorSettings.baseFreq samples
        MultiBandProcessor colorDsp = new MultiBandProcessor(
                colorSettings.baseFreq, radio.height,
                radio.startX, radio.startY,
                7.0f, multipliers, 1.0f);

        // registerDefault supplies generalDsp, 128 wide. Only B and BM are registered by name,
        // both to the same colorDsp instance, 256 wide. That 256 matches dualMode in the mode
        // table above, but the two values are set independently.
        compound.registerDefault(generalDsp);
        compound.register(colorDsp, Setting.ScanMode.MODE_B.toString());
        compound.register(colorDsp, Setting.ScanMode.MODE_BM.toString());

        widget.processor = compound;
        cfg.profile = widget;

        return cfg;
    }

}
