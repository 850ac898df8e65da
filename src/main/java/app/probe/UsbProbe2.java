package app.probe;

import java.util.ArrayList;
import java.util.List;

/**
 * Device built from a display name, with one probe node and a socket-backed session model.
 */
class UsbProbe2 extends BaseDevice {

    UsbProbe2(String name) {

        // Parsed the same way as the wifi probe but with the "USC" prefix. "X AB12" gives "USC12"
        // and 'A'.
        int start = name.indexOf(" ");
        this.id = ("USC" + name.substring(start + 3)).toUpperCase();
        this.model = "US-2A";
        this.letter = name.charAt(start + 1);
        this.name = name;

        String label = BaseDevice.ProbeType.PROBE_USB.toString() + "." + this.getLabel()
                + "." + ChainSlot.TRANS_DEFAULT.toString();
        ProbeNode node = this.createProbe(label);

        // probes must be populated before buildChain, which reads probes.get(0).
        this.probes = new ArrayList<>();
        this.probes.add(node);

        this.chain = this.buildChain();
    }

    @Override
    public Channel createChain(MessageCodec protocol) {

        // Each call builds its own settings graph. This data pipe sets only a gain function, with
        // no table source.
        UltrasoundDevice pipeline = new UltrasoundDevice(protocol);
        NodeGraph settings = this.buildChain();
        ItemRegistry settingsManager = ItemRegistry.forPipeline(settings);
        pipeline.setSettingsManager(settingsManager);

        ConfigHolder dataPipe = ResponseFactory.create();
        SteerTable gainFunc = new SteerTable();
        dataPipe.gainFunction = gainFunc;

        pipeline.setDataPipe(dataPipe);
        pipeline.owner = this;

        return pipeline;
    }

    /**
     * Create custom model
     * @return Model object
     * */
    @Override
    protected MessageCodec createModel() {
        // The socket is attached before the model is returned, so callers receive a session that
        // is already wired.
        ProbeSession2 model = new ProbeSession2();
        ProbeSocket phyLayer = new ProbeSocket();
        model.attachSocket(phyLayer);
        return model;
    }

    /**
     * Build the settings chain
     * @return NodeGraph
     */
    public NodeGraph buildChain() {

        ScanItem sequence = new ControlledSequence(false, false, this.probes, 0);

        ChainCollector link = new ChainCollector();
        sequence.addObserver(link);
        link.register(((ProbeNode) this.probes.get(0)).config,
                ChainSlot.TRANS_DEFAULT.toString());

        ToggleSetting node = new ToggleSetting(true, true, false);

        ChannelSet bus = new ChannelSet(
                true,
                false,
                Setting.WifiModule.WIFI_MODUAL_BM23.toString(),
                deviceCode(this.name)
        );

        NodeGraph chain = NodeGraph.fromNodes(bus, node, sequence);

        return chain;
    }

    /**
     * Create the overlay
     * @return Overlay object
     * */
    BytesHelper createOverlay() {
        BytesHelper dispatch = new FrameEncoder();
        return dispatch;
    }

    /**
     * Create the probe
     * @param name Probe name
     * @return Created probe
     * */
    ProbeNode createProbe(String name) {

        ProbeConfig2 probe = this.buildProbeConfig(name + "." + ProbeConfig2.ScanMode.DEFAULT.toString());

        NodeGraph imagingChain = probe.config;

        List configs = new ArrayList<>();
        configs.add(probe);

        boolean singleProbe = false;
        ScanItem sequence = new ChainProcessor(true, false, configs, singleProbe);
        ChainLinker linker = new ChainLinker();
        linker.link(imagingChain, ProbeConfig2.ScanMode.DEFAULT.toString());
        sequence.addObserver(linker);

        NodeGraph root = NodeGraph.fromNodes(sequence);

        ProbeNode node = new ProbeNode(name, root, probe);

        return node;
    }

    /**
     * Create probe settings
     * @return Created ProbeSetting
     * */
    ProbeConfig2 buildProbeConfig(String name) {

        //--------- SIGNAL CONFIGURATION ---------

        BaseSettings.SignalConfig signalConfig = new BaseSettings.SignalConfig();

        // Max depth
        signalConfig.depthLimit = 10f;

        // Sample factor
        signalConfig.sampleFactor = 2.1293015f;

        signalConfig.enabled = false;

        // Number of scan lines
        signalConfig.lines = 160;

        // Samples per line
        signalConfig.samples = 512;

        // Acquisition frequencies
        signalConfig.levelFreqs[0] = 2.0e7f;
        signalConfig.levelFreqs[1] = 1.0e7f;
        // As with the wifi probe, these are 2e7 divided by 1, 2, 3 and 5.
        signalConfig.levelFreqs[2] = 6.6666665e6f;
        signalConfig.levelFreqs[3] = 4.0e6f;

        // Cycle Count for each focal depth
        signalConfig.cycles[0] = 512;
        signalConfig.cycles[1] = 512;
        signalConfig.cycles[2] = 512;
        signalConfig.cycles[3] = 512;

        // Depths - 20mm, 40mm, 60mm, 100mm
        signalConfig.depths[0] = 20;
        signalConfig.depths[1] = 40;
        signalConfig.depths[2] = 60;
        signalConfig.depths[3] = 100;

        signalConfig.maxFrequency = 4.0e7f;

        signalConfig.steerCodes[0] = 2;
        signalConfig.steerCodes[1] = 4;
        signalConfig.steerCodes[2] = 6;
        signalConfig.steerCodes[3] = 10;

        // Lookup table, first 256 entries copied
        int gamma = 5;
        LookupTableBuilder builder = new LookupTableBuilder(gamma);

        byte[] table = builder.build();
        // Only 256 bytes are copied. It throws ArrayIndexOutOfBoundsException if the built table
        // or signalConfig.lookup is shorter than that.
        System.arraycopy(table, 0, signalConfig.lookup, 0, 256);

        //--------- CHANNEL CONFIGURATION ---------

        BaseSettings.ChannelConfig channelConfig = new BaseSettings.ChannelConfig();

        // Number of transmit channels
        channelConfig.txChannels = 2;

        // Near Depth Config
        channelConfig.focusNear[0][0] = 12f;
        channelConfig.focusNear[0][1] = 25f;

        channelConfig.focusNear[1][0] = 15f;
        channelConfig.focusNear[1][1] = 30f;

        channelConfig.focusNear[2][0] = 20f;
        channelConfig.focusNear[2][1] = 40f;

        channelConfig.focusNear[3][0] = 25f;
        channelConfig.focusNear[3][1] = 15f;

        // Number of receive channels
        channelConfig.rxChannels = 2;

        // Far Depth Config
        channelConfig.focusFar[0][0] = 6f;
        channelConfig.focusFar[0][1] = 15f;

        channelConfig.focusFar[1][0] = 12f;
        channelConfig.focusFar[1][1] = 25f;

        channelConfig.focusFar[2][0] = 15f;
        channelConfig.focusFar[2][1] = 30f;

        channelConfig.focusFar[3][0] = 20f;
        channelConfig.focusFar[3][1] = 40f;

        //Steering Config 
        channelConfig.stepCount = 3;
        channelConfig.steerOffsets[0] = 0;
        channelConfig.steerOffsets[1] = 7;
        channelConfig.steerOffsets[2] = -7;

        channelConfig.focusDepth = 6.6f;

        channelConfig.gain = 8;

        //--------- BAND CONFIGURATION ---------

        BaseSettings.BandConfig bandConfig = new BaseSettings.BandConfig();

        bandConfig.index = 1;

        bandConfig.count = 4;
        bandConfig.levels[0] = 12;
        bandConfig.levels[1] = 20;
        bandConfig.levels[2] = 30;
        bandConfig.levels[3] = 40;

        bandConfig.rows = 10;

        bandConfig.columns = 16;

        // A third of the signal samples
        bandConfig.samples = signalConfig.samples / 3;

        bandConfig.stride = 16;

        bandConfig.blockSize = 64;

        bandConfig.passes = 8;

        bandConfig.freqs[0] = 1250;
        bandConfig.freqs[1] = 2000;
        bandConfig.freqs[2] = 3200;
        bandConfig.freqs[3] = 4000;
        bandConfig.freqs[4] = 2500;
        bandConfig.freqs[5] = 4000;
        bandConfig.freqs[6] = 6400;
        bandConfig.freqs[7] = 8000;

        float EncodeRatio = 5.0f;
        bandConfig.ratio = EncodeRatio;

        bandConfig.taps = 4;

        // Corresponding to fnumber table
        bandConfig.fnumbers[0] = 5;
        bandConfig.fnumbers[1] = 5;
        bandConfig.fnumbers[2] = 5;
        bandConfig.fnumbers[3] = 4.4f;

        bandConfig.bandTaps = 16;

        float depthCm = 5.0f;
        // (int) 5.0f is 5. The same depth is reused for depth2.
        bandConfig.depth = (int) depthCm;

        bandConfig.offsets[0] = 0;
        bandConfig.offsets[1] = 7;
        bandConfig.offsets[2] = 12;
        bandConfig.offsets[3] = -7;
        bandConfig.offsets[4] = -12;

        // Focus Params
        bandConfig.count2 = 4;
        bandConfig.levels2[0] = 12;
        bandConfig.levels2[1] = 20;
        bandConfig.levels2[2] = 30;
        bandConfig.levels2[3] = 40;

        // Frequency table: two sets of four
        bandConfig.rate = 8;
        bandConfig.freqTable[0] = 1250;
        bandConfig.freqTable[1] = 2000;
        bandConfig.freqTable[2] = 3200;
        bandConfig.freqTable[3] = 4000;
        bandConfig.freqTable[4] = 2500;
        bandConfig.freqTable[5] = 4000;
        bandConfig.freqTable[6] = 6400;
        bandConfig.freqTable[7] = 8000;

        bandConfig.channels = 8;
        bandConfig.ratio2 = EncodeRatio;
        bandConfig.taps2 = 4;

        // Second fnumber table
        bandConfig.fnumbers2[0] = 5;
        bandConfig.fnumbers2[1] = 5;
        bandConfig.fnumbers2[2] = 5;
        bandConfig.fnumbers2[3] = 4.4f;

        bandConfig.depth2 = (int) depthCm;

        bandConfig.offsets3[0] = 0;
        bandConfig.offsets3[1] = 7;
        bandConfig.offsets3[2] = 12;
        bandConfig.offsets3[3] = -7;
        bandConfig.offsets3[4] = -12;

        bandConfig.group = 3;
        bandConfig.codes[0] = 255;
        bandConfig.codes[1] = 128;
        bandConfig.codes[2] = 64;
        bandConfig.smooth = true;
        bandConfig.invert = true;

        //--------- BUILD CONFIGURER ---------
        ProfileBuilder configManager = new ProfileBuilder();
        configManager.signal = signalConfig;
        configManager.signalSet = true;
        configManager.channel = channelConfig;
        configManager.channelSet = true;
        configManager.band = bandConfig;
        configManager.bandSet = true;

        ProbeConfig2 config = configManager.buildNamed(name);

        // Set the flag on the compound item
        ScanItem rawItem = (ScanItem) config.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());
        if (rawItem != null && rawItem.resolveVisible() != null) {
            ((CompoundScanItem) rawItem.resolveVisible()).setFlagAndNotify(true);
        }


        //--------- ENGINES ---------

        FrameProcessor engines = new FrameBuilder2();
        // The image table is sized from 512 samples and 160 lines, which must stay in step with
        // signalConfig.
        engines.imageSource = ModeTable2.buildTable(signalConfig.samples, signalConfig.lines, 32);
        LinkConfig linkConfig = new LinkConfig();
        linkConfig.setTxChannels(2);
        linkConfig.setRxChannels(2);
        linkConfig.configure(false, -1);
        // This is set after configure, so it ends false regardless of configure.
        linkConfig.setEnabled(false);

        engines.spectrumSource = CompounderFactory.create(linkConfig);
        engines.colorSource = SignalTransformer.create(linkConfig);
        engines.pwSource = new BlockDataBuffer();
        engines.dopplerOverlay = this.createOverlay();
        engines.scanConverter = new Buffers.AveragingFilter(0);

        //--------- MASTER COMPOUNDER ---------
        float[] fnumbers = new float[4];
        // 770000 / frequency gives 0.0385, 0.077, about 0.1155 and 0.1925.
        for (int i = 0; i < 4; i++) {
            fnumbers[i] = (float) (770000.0 / signalConfig.levelFreqs[i]);
        }

        // One processor serves every mode; unlike the wifi probe, there is no per-mode
        // registration.
        engines.processor = new MultiBandProcessor(
                signalConfig.lines,
                signalConfig.samples,
                signalConfig.depthLimit,
                signalConfig.sampleFactor,
                7,
                fnumbers,
                1.0f
        );

        //--------- RETURN ---------
        config.profile = engines;

        return config;

    }

    /**
     * Maps steer step 129 to 7 and 131 to -7. Every other step, including 130, gives 0.
     */
    public static class SteerTable implements GainFunction {
        @Override
        public float gainAt(int i, int steerStep) {
            if (steerStep == 129) return 7f;
            if (steerStep == 131) return -7f;
            return 0f;
        }
    }
}
