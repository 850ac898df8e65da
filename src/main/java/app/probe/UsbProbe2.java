/*
 * Describes a USB-typed probe. The constructor parses a code and a letter out of the name, builds
 * one ProbeNode from a fixed parameter profile, and then builds the device settings graph.
 * buildProbeConfig fills signal, channel and band tables, passes them to ProfileBuilder, and
 * attaches a FrameProcessor of engines to the result. buildChain reads this.probes, so the
 * constructor must fill the probe list before calling it. createSession gives each session its own
 * graph from a fresh buildChain call and a data pipe using SteerTable; createStatus supplies a
 * ProbeSession2 codec.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

class UsbProbe2 extends BaseDevice {

    /**
     * The name must hold at least two characters after its first space. For "US A-12b" the space
     * is at 2, so the code is "USC" plus substring(5), giving "USC12B", and the letter is
     * charAt(3) = 'A'. With no space, start is -1, so the code takes the name from index 2 and the
     * letter is its first character.
     */
    UsbProbe2(String name) {

        int start = name.indexOf(" ");
        this.code = ("USC" + name.substring(start + 3)).toUpperCase();
        this.model = "US-2A";
        this.letter = name.charAt(start + 1);
        this.name = name;

        // The label joins three parts with dots; createProbe appends a fourth, the DEFAULT scan
        // mode, to name the profile.
        String label = BaseDevice.ProbeType.PROBE_USB.toString() + "." + this.getSuffix()
                + "." + ChainSlot.TRANS_DEFAULT.toString();
        ProbeNode node = this.createProbe(label);

        this.probes = new ArrayList<>();
        this.probes.add(node);

        // Kept on the device; createSession builds its own graph rather than reusing this one.
        this.pipeline = this.buildChain();
    }

    @Override
    public Channel createSession(MessageCodec protocol) {

        UltrasoundDevice pipeline = new UltrasoundDevice(protocol);
        // Each call creates new chain nodes, but every one attaches the same first probe's config
        // graph, so sessions share that probe configuration.
        NodeGraph settings = this.buildChain();
        ItemRegistry settingsManager = ItemRegistry.forPipeline(settings);
        pipeline.setSettingsManager(settingsManager);

        ConfigHolder dataPipe = UsbResponseFactory.create();
        SteerTable gainFunc = new SteerTable();
        dataPipe.gainFunction = gainFunc;

        pipeline.setDataPipe(dataPipe);
        pipeline.device = this;

        return pipeline;
    }

    /**
     * Create custom model
     * @return Model object
     * */
    @Override
    protected MessageCodec createStatus() {
        // The codec comes back with a ScanPresets already attached as its socket.
        ProbeSession2 model = new ProbeSession2();
        ScanPresets phyLayer = new ScanPresets();
        model.attachSocket(phyLayer);
        return model;
    }

    /**
     * Build the settings chain
     * @return NodeGraph
     */
    public NodeGraph buildChain() {

        // Needs this.probes set and non-empty, because get(0) below throws
        // IndexOutOfBoundsException on an empty list. The collector both observes this sequence
        // and is bound to probe 0's config under the TRANS_DEFAULT key.
        ScanItem sequence = new ControlledSequence(false, false, this.probes, 0);

        ChainCollector link = new ChainCollector();
        sequence.addObserver(link);
        link.attach(((ProbeNode) this.probes.get(0)).config,
                ChainSlot.TRANS_DEFAULT.toString());

        ToggleSetting node = new ToggleSetting(true, true, false);

        ChannelSet bus = new ChannelSet(
                true,
                false,
                Setting.WifiModule.WIFI_MODUAL_BM23.toString(),
                extractId(this.name)
        );

        // Node order in the graph is channel set, toggle, then probe sequence.
        NodeGraph chain = NodeGraph.fromNodes(bus, node, sequence);

        return chain;
    }

    /**
     * Create the overlay
     * @return Overlay object
     * */
    BytesHelper createOverlay() {
        // Every call returns a new FrameEncoder; buildProbeConfig installs it as the Doppler
        // overlay.
        BytesHelper dispatch = new FrameEncoder();
        return dispatch;
    }

    /**
     * Create the probe
     * @param name Probe name
     * @return Created probe
     * */
    ProbeNode createProbe(String name) {

        // The profile's name gets the DEFAULT scan mode as its last dotted part, and the linker
        // below binds the profile's graph under that same key.
        ProbeConfig2 probe = this.buildProbeConfig(name + "." + ProbeConfig2.ScanMode.DEFAULT.toString());

        NodeGraph imagingChain = probe.config;

        List configs = new ArrayList<>();
        configs.add(probe);

        boolean singleProbe = false;
        // The only difference from WifiProbe3.makeProbe is this first constructor flag, which is
        // true here.
        ScanItem sequence = new ChainProcessor(true, false, configs, singleProbe);
        ChainLinker linker = new ChainLinker();
        linker.attach(imagingChain, ProbeConfig2.ScanMode.DEFAULT.toString());
        sequence.addObserver(linker);

        NodeGraph root = NodeGraph.fromNodes(sequence);

        // buildChain later reads this node's config field for probe 0.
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
        signalConfig.startX = 10f;

        // Sample factor
        signalConfig.startY = 2.1293015f;

        signalConfig.enabled = false;

        // Number of scan lines
        signalConfig.width = 160;

        // Samples per line
        signalConfig.height = 512;

        // Acquisition frequencies
        signalConfig.gains[0] = 2.0e7f;
        // These four values also feed the f-number loop below, each dividing 770000; for example
        // 770000 / 2.0e7 = 0.0385.
        signalConfig.gains[1] = 1.0e7f;
        signalConfig.gains[2] = 6.6666665e6f;
        signalConfig.gains[3] = 4.0e6f;

        // Cycle Count for each focal depth
        signalConfig.levels[0] = 512;
        signalConfig.levels[1] = 512;
        signalConfig.levels[2] = 512;
        signalConfig.levels[3] = 512;

        // Depths - 20mm, 40mm, 60mm, 100mm
        signalConfig.scales[0] = 20;
        signalConfig.scales[1] = 40;
        signalConfig.scales[2] = 60;
        signalConfig.scales[3] = 100;

        signalConfig.rate = 4.0e7f;

        // Each delay is the matching depth divided by ten: depths 20, 40, 60 and 100 give 2, 4, 6
        // and 10.
        signalConfig.delays[0] = 2;
        signalConfig.delays[1] = 4;
        signalConfig.delays[2] = 6;
        signalConfig.delays[3] = 10;

        // Lookup table, first 256 entries copied
        int gamma = 5;
        // The built table is copied into the existing values array instead of replacing it;
        // WifiProbe3 assigns the whole table instead.
        LookupTableBuilder builder = new LookupTableBuilder(gamma);

        int[] table = builder.build();
        // Only 256 bytes are copied. It throws ArrayIndexOutOfBoundsException if the built table
        // or signalConfig.values is shorter than that.
        System.arraycopy(table, 0, signalConfig.values, 0, 256);

        //--------- CHANNEL CONFIGURATION ---------

        BaseSettings.ChannelConfig channelConfig = new BaseSettings.ChannelConfig();

        // Number of transmit channels
        channelConfig.count = 2;

        // Near Depth Config
        channelConfig.harmonicOffCurves[0][0] = 12f;
        // Four rows of two columns are filled, matching the four entries of each signal table
        // above.
        channelConfig.harmonicOffCurves[0][1] = 25f;

        channelConfig.harmonicOffCurves[1][0] = 15f;
        channelConfig.harmonicOffCurves[1][1] = 30f;

        channelConfig.harmonicOffCurves[2][0] = 20f;
        channelConfig.harmonicOffCurves[2][1] = 40f;

        channelConfig.harmonicOffCurves[3][0] = 25f;
        channelConfig.harmonicOffCurves[3][1] = 15f;

        // Number of receive channels
        channelConfig.secondaryCount = 2;

        // Far Depth Config
        channelConfig.harmonicOnCurves[0][0] = 6f;
        channelConfig.harmonicOnCurves[0][1] = 15f;

        channelConfig.harmonicOnCurves[1][0] = 12f;
        channelConfig.harmonicOnCurves[1][1] = 25f;

        channelConfig.harmonicOnCurves[2][0] = 15f;
        channelConfig.harmonicOnCurves[2][1] = 30f;

        channelConfig.harmonicOnCurves[3][0] = 20f;
        channelConfig.harmonicOnCurves[3][1] = 40f;

        //Steering Config 
        channelConfig.threshold = 3;
        // Only the first three steering entries are set; 7 and -7 are the same two angles that
        // SteerTable returns.
        channelConfig.selectList[0] = 0;
        channelConfig.selectList[1] = 7;
        channelConfig.selectList[2] = -7;

        channelConfig.ratio = 6.6f;

        channelConfig.selectMode = 8;

        //--------- BAND CONFIGURATION ---------

        BaseSettings.BandConfig bandConfig = new BaseSettings.BandConfig();

        bandConfig.focusStart = 1;

        bandConfig.rows = 4;
        // These four points are repeated as rowValues under Focus Params.
        bandConfig.points[0] = 12;
        bandConfig.points[1] = 20;
        bandConfig.points[2] = 30;
        bandConfig.points[3] = 40;

        bandConfig.offsetA = 10;

        // scaleB just below is 512 / 3, which integer division truncates to 170.
        bandConfig.scaleA = 16;

        // A third of the signal samples
        bandConfig.scaleB = signalConfig.height / 3;

        bandConfig.scaleC = 16;

        bandConfig.scaleD = 64;

        bandConfig.binCount = 8;

        // Entries 4 to 7 are exactly double entries 0 to 3 (1250 becomes 2500, up to 4000 becoming
        // 8000); channelRanges below repeats this table.
        bandConfig.binTable[0] = 1250;
        bandConfig.binTable[1] = 2000;
        bandConfig.binTable[2] = 3200;
        bandConfig.binTable[3] = 4000;
        bandConfig.binTable[4] = 2500;
        bandConfig.binTable[5] = 4000;
        bandConfig.binTable[6] = 6400;
        bandConfig.binTable[7] = 8000;

        float EncodeRatio = 5.0f;
        // The same 5.0 also goes to focusDepth further down.
        bandConfig.speechLevel = EncodeRatio;

        bandConfig.filterOrder = 4;

        // Corresponding to fnumber table
        bandConfig.filterWeights[0] = 5;
        bandConfig.filterWeights[1] = 5;
        bandConfig.filterWeights[2] = 5;
        bandConfig.filterWeights[3] = 4.4f;

        bandConfig.stageCount = 16;

        float depthCm = 5.0f;
        // (int) 5.0f is 5, the number of valueList entries filled next; pathCount and pathAngles
        // repeat both the count and the values.
        bandConfig.valueCount = (int) depthCm;

        bandConfig.valueList[0] = 0;
        bandConfig.valueList[1] = 7;
        bandConfig.valueList[2] = 12;
        bandConfig.valueList[3] = -7;
        bandConfig.valueList[4] = -12;

        // Focus Params
        bandConfig.rowCount = 4;
        bandConfig.rowValues[0] = 12;
        bandConfig.rowValues[1] = 20;
        bandConfig.rowValues[2] = 30;
        bandConfig.rowValues[3] = 40;

        // Frequency table: two sets of four
        bandConfig.channelCount = 8;
        bandConfig.channelRanges[0] = 1250;
        bandConfig.channelRanges[1] = 2000;
        bandConfig.channelRanges[2] = 3200;
        bandConfig.channelRanges[3] = 4000;
        bandConfig.channelRanges[4] = 2500;
        bandConfig.channelRanges[5] = 4000;
        bandConfig.channelRanges[6] = 6400;
        bandConfig.channelRanges[7] = 8000;

        bandConfig.channelScale = 8;
        bandConfig.focusDepth = EncodeRatio;
        bandConfig.sampleCount = 4;

        // Second fnumber table
        bandConfig.samples[0] = 5;
        bandConfig.samples[1] = 5;
        bandConfig.samples[2] = 5;
        bandConfig.samples[3] = 4.4f;

        bandConfig.pathCount = (int) depthCm;

        bandConfig.pathAngles[0] = 0;
        bandConfig.pathAngles[1] = 7;
        bandConfig.pathAngles[2] = 12;
        bandConfig.pathAngles[3] = -7;
        bandConfig.pathAngles[4] = -12;

        bandConfig.depthCount = 3;
        // depthCount 3 matches the three weights set here.
        bandConfig.weights[0] = 255;
        bandConfig.weights[1] = 128;
        bandConfig.weights[2] = 64;
        bandConfig.enabled = true;
        bandConfig.compressEnabled = true;

        //--------- BUILD CONFIGURER ---------
        ProfileBuilder configManager = new ProfileBuilder();
        configManager.signal = signalConfig;
        configManager.signalEnabled = true;
        configManager.channel = channelConfig;
        configManager.extended = true;
        configManager.band = bandConfig;
        configManager.main = true;

        ProbeConfig2 config = configManager.build(name);

        // Set the flag on the compound item
        ScanItem rawItem = (ScanItem) config.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());
        // Skipped when the built graph has no COMPOUND node or nothing visible resolves from it; a
        // resolved item that is not a CompoundScanItem fails the cast.
        if (rawItem != null && rawItem.resolveVisible() != null) {
            ((CompoundScanItem) rawItem.resolveVisible()).setFlagAndNotify(true);
        }


        //--------- ENGINES ---------

        FrameProcessor engines = new FrameProcessor();
        // Sized from the signal table, 512 samples by 160 lines, with 32 as the third argument.
        engines.imageSource = ModeTable2.create(signalConfig.height, signalConfig.width, 32);
        LinkConfig linkConfig = new LinkConfig();
        linkConfig.lanes = 2;
        linkConfig.channels = 2;
        // enabled is assigned after configure, so false holds whatever configure did to it.
        linkConfig.configure(false, -1);
        linkConfig.enabled = false;

        engines.spectrumSource = CompounderFactory.create(linkConfig);
        engines.colorSource = SignalTransformer.create(linkConfig);
        engines.pwSource = new BlockDataBuffer();
        engines.dopplerOverlay = this.createOverlay();
        engines.scanConverter = new AveragingFilter(0);

        //--------- MASTER COMPOUNDER ---------
        float[] fnumbers = new float[4];
        for (int i = 0; i < 4; i++) {
            // 770000 divided by each frequency gives 0.0385, 0.077, 0.1155 and 0.1925 for the four
            // entries.
            fnumbers[i] = (float) (770000.0 / signalConfig.gains[i]);
        }

        // Takes the same width, height, startX and startY as the signal table, so editing those
        // fields changes this processor too.
        engines.processor = new MultiBandProcessor(
                signalConfig.width,
                signalConfig.height,
                signalConfig.startX,
                signalConfig.startY,
                7,
                fnumbers,
                1.0f
        );

        //--------- RETURN ---------
        config.profile = engines;

        return config;

    }

    /**
     * Ignores i: only steps 129 and 131 steer, to 7 and -7 degrees, and every other step returns
     * 0. createSession installs it as the data pipe's gain function.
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
