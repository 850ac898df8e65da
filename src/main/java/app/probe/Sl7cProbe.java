/*
 * Defines a probe model keyed under PROBE_USB. It is assembled like Rc90Probe but has its own code
 * prefix, status codec, front-end and switch classes, and a few different constants. The
 * constructor parses the raw identifier, builds one transducer group with a single default config,
 * and then builds the top-level graph that reads that group from probes. buildChannel fills the
 * parameter blocks, builds a ProbeConfig2 through ProfileBuilder and attaches a FrameProcessor
 * with mode sizes and two renderers. createSession joins a fresh graph with a new
 * UltrasoundDevice, a USB response holder and Sl7cOffsetCurve.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

class Sl7cProbe extends BaseDevice {


    /**
     * letter is the character after the first space, and the code suffix begins two characters
     * after that letter. For raw "ab y-7q" the space is at 2, letter is 'y', and code is "WHP7Q"
     * after uppercasing. At least two characters must follow the space, or substring throws.
     */
    Sl7cProbe(String raw) {
        int index = raw.indexOf(" ");
        code = ("WHP" + raw.substring(index + 3)).toUpperCase();
        model = "SL-7C";
        letter = raw.charAt(index + 1);
        name = raw;
        // The group key is PROBE_USB, getSuffix() and TRANS_DEFAULT joined by dots.
        ProbeNode group1 = createTransducerGroup(ProbeType.PROBE_USB.toString() + "." + getSuffix() + "." + ChainSlot.TRANS_DEFAULT.toString());

        // probes has to contain the group before buildChannelConfig runs, since that method reads
        // probes.get(0).
        probes = new ArrayList<>();
        probes.add(group1);
        pipeline = buildChannelConfig();

    }

    @Override
    public Channel createSession(MessageCodec codec) {
        // Each session gets its own newly built graph. Constructing UltrasoundDevice opens the
        // codec, and the setters make the session the listener of both the registry and the
        // holder.
        UltrasoundDevice daq = new UltrasoundDevice(codec);
        ItemRegistry suv = ItemRegistry.forPipeline(buildChannelConfig());
        daq.setSettingsManager(suv);

        // The holder comes from UsbResponseFactory and gets this model's offset curve.
        ConfigHolder holder = UsbResponseFactory.create();
        holder.gainFunction = new Sl7cOffsetCurve();
        daq.setDataPipe(holder);
        daq.device = this;
        return daq;

    }

    @Override
    protected MessageCodec createStatus() {
        // The status codec is a ProbeSession2 with an SlPresetTable attached before it is
        // returned.
        ProbeSession2 sl = new ProbeSession2();
        sl.attachSocket(new SlPresetTable());
        return sl;
    }


    /**
     * Uses the same three-node layout as the other model, but with a ControlledSequence as front
     * end and a ToggleSetting as switch. The channel set uses the same module string and the id
     * from extractId(name).
     */
    public NodeGraph buildChannelConfig() {


        ScanItem beam = new ControlledSequence(false, false, probes, 0);
        ChainCollector chain = new ChainCollector();
        beam.addObserver(chain);
        // The collector observes the front end and holds group 0's graph under TRANS_DEFAULT.
        chain.attach(((ProbeNode) probes.get(0)).config, ChainSlot.TRANS_DEFAULT.toString());

        ScanItem switch1 = new ToggleSetting(true, true, false);


        ChannelSet channel = new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(), BaseDevice.extractId(name));

        return NodeGraph.fromNodes(channel, switch1, beam);
    }


    /**
     * Builds the single default config under the key plus a dot and the DEFAULT mode name. It
     * wraps that config in a one-element ChainProcessor observed by a ChainLinker, and returns a
     * ProbeNode of key, the processor-only graph and the config.
     */
    ProbeNode createTransducerGroup(String key) {
        ProbeConfig2 channel1 = buildChannel(key + "." + ProbeConfig2.ScanMode.DEFAULT.toString());
        NodeGraph channisPW2 = channel1.config;
        List channels = new ArrayList<>();
        channels.add(channel1);
        ScanItem beam = new ChainProcessor(false, false, channels, false);

        ChainLinker chain = new ChainLinker();
        chain.attach(channisPW2, ProbeConfig2.ScanMode.DEFAULT.toString());
        beam.addObserver(chain);
        NodeGraph channisPW22 = NodeGraph.fromNodes(beam);

        return new ProbeNode(key, channisPW22, channel1);


    }


    /**
     * Fills the same four parameter blocks as the other model. The differences are startX 100000,
     * enabled true, clockMhz 25.6, speechLevel and focusDepth of 8, a FrameEncoder as
     * dopplerOverlay, and 0.50 as the renderers' last argument. Each count field equals the number
     * of entries filled after it.
     */
    ProbeConfig2 buildChannel(String key) {


        BaseSettings.SignalConfig renderParams = new BaseSettings.SignalConfig();
        renderParams.startX = 100000.0f;


        // The wavelength comes from GainUtil.convert(25.6f), not from a wave-number formula, and
        // the same 25.6 is stored in rate. steered is true here.
        renderParams.startY = GainUtil.convert(25.6f);

        renderParams.enabled = true;
        // clockMhz holds 25.6, the same value passed to GainUtil.convert above, while rate stays
        // 40000000.
        renderParams.clockMhz = 25.6f;
        // width 128 and height 512 size renderer1 and the BC, BP and BD modes.
        renderParams.width = 128;
        renderParams.height = 512;
        int mod1 = 502;
        // The renderer factors below come from these gains: 770000 divided by each gives about
        // 0.0385, 0.0578, 0.077 and 0.1155.
        renderParams.gains[0] = 20000000.0f;
        renderParams.gains[1] = 13333333.0f;
        renderParams.gains[2] = 10000000.0f;
        renderParams.gains[3] = 6666666.5f;
        renderParams.levels[0] = mod1;
        renderParams.levels[1] = mod1;
        renderParams.levels[2] = mod1;
        renderParams.levels[3] = mod1;
        renderParams.scales[0] = 20.0f;
        renderParams.scales[1] = 30.0f;
        renderParams.scales[2] = 40.0f;
        renderParams.scales[3] = 60.0f;
        renderParams.rate = 40000000.0f;
        renderParams.delays[0] = 2;
        renderParams.delays[1] = 3;
        renderParams.delays[2] = 4;
        renderParams.delays[3] = 6;
        renderParams.values = new LookupTableBuilder(5).build();

        BaseSettings.ChannelConfig sortParams = new BaseSettings.ChannelConfig();
        sortParams.mode = 0;
        // count 2 matches the two columns set in each of the four curve rows below.
        sortParams.count = 2;
        sortParams.harmonicOffCurves[0][0] = 6.0f;
        sortParams.harmonicOffCurves[0][1] = 12.0f;
        sortParams.harmonicOffCurves[1][0] = 9.0f;
        sortParams.harmonicOffCurves[1][1] = 15.0f;
        sortParams.harmonicOffCurves[2][0] = 12.0f;
        sortParams.harmonicOffCurves[2][1] = 20.0f;
        sortParams.harmonicOffCurves[3][0] = 15.0f;
        sortParams.harmonicOffCurves[3][1] = 30.0f;
        sortParams.secondaryCount = 2;
        sortParams.harmonicOnCurves[0][0] = 6.0f;
        sortParams.harmonicOnCurves[0][1] = 12.0f;
        sortParams.harmonicOnCurves[1][0] = 9.0f;
        sortParams.harmonicOnCurves[1][1] = 15.0f;
        sortParams.harmonicOnCurves[2][0] = 12.0f;
        sortParams.harmonicOnCurves[2][1] = 20.0f;
        sortParams.harmonicOnCurves[3][0] = 15.0f;
        sortParams.harmonicOnCurves[3][1] = 25.0f;
        sortParams.threshold = 10.0f;
        sortParams.ratio = 13.2f;
        sortParams.selectMode = 3;
        sortParams.selectList[0] = 0;
        sortParams.selectList[1] = 7;
        sortParams.selectList[2] = -7;
        BaseSettings.BandConfig renderParams2 = new BaseSettings.BandConfig();
        renderParams2.focusStart = 0;
        renderParams2.rows = 4;

        renderParams2.points[0] = 6.0f;
        renderParams2.points[1] = 12.0f;
        renderParams2.points[2] = 20.0f;
        renderParams2.points[3] = 30.0f;
        renderParams2.offsetA = 10;
        renderParams2.scaleA = 16;
        // 512 / 2 is integer division, giving 256.
        renderParams2.scaleB = renderParams.height / 2;
        renderParams2.scaleC = 16;
        renderParams2.scaleD = 64;
        renderParams2.binCount = 8;
        renderParams2.binTable[0] = 1250;
        renderParams2.binTable[1] = 1600;
        renderParams2.binTable[2] = 3200;
        renderParams2.binTable[3] = 4000;
        renderParams2.binTable[4] = 2500;
        renderParams2.binTable[5] = 3200;
        renderParams2.binTable[6] = 4000;
        renderParams2.binTable[7] = 6400;
        // speechLevel and focusDepth are both 8 here, while samples[3] stays 20.0f / 3, about
        // 6.667.
        renderParams2.speechLevel = 8;
        renderParams2.stageCount = 16;
        renderParams2.valueCount = 5;
        renderParams2.valueList[0] = 0;
        renderParams2.valueList[1] = 7;
        renderParams2.valueList[2] = 12;
        renderParams2.valueList[3] = -7;
        renderParams2.valueList[4] = -12;
        renderParams2.rowCount = 4;
        renderParams2.rowValues[0] = 6.0f;
        renderParams2.rowValues[1] = 12.0f;
        renderParams2.rowValues[2] = 20.0f;
        renderParams2.rowValues[3] = 30.0f;
        renderParams2.channelCount = 8;
        renderParams2.channelRanges[0] = 1250;
        renderParams2.channelRanges[1] = 2000;
        renderParams2.channelRanges[2] = 3200;
        renderParams2.channelRanges[3] = 4000;
        renderParams2.channelRanges[4] = 2500;
        renderParams2.channelRanges[5] = 4000;
        renderParams2.channelRanges[6] = 6400;
        renderParams2.channelRanges[7] = 8000;
        renderParams2.channelScale = 8;
        renderParams2.focusDepth = 8;
        renderParams2.sampleCount = 4;
        renderParams2.samples[0] = 8.0f;
        renderParams2.samples[1] = 8.0f;
        renderParams2.samples[2] = 8.0f;
        renderParams2.samples[3] = 20.0f / 3;
        // pathCount 5 matches the five angles that follow, which equal valueList.
        renderParams2.pathCount = 5;
        renderParams2.pathAngles[0] = 0;
        renderParams2.pathAngles[1] = 7;
        renderParams2.pathAngles[2] = 12;
        renderParams2.pathAngles[3] = -7;
        renderParams2.pathAngles[4] = -12;
        renderParams2.depthCount = 3;
        renderParams2.weights[0] = 255;
        renderParams2.weights[1] = 128;
        renderParams2.weights[2] = 64;
        renderParams2.enabled = true;
        renderParams2.compressEnabled = true;

        BaseSettings.HarmonicConfig colorParams = new BaseSettings.HarmonicConfig();
        // baseFreq 256 also becomes renderer2's width.
        colorParams.baseFreq = 256;
        colorParams.harmonicFreq = 128;
        colorParams.step = 32;
        colorParams.pulseFreq = 128;
        colorParams.powerStep = 32;


        // build(key) turns the four blocks into the ProbeConfig2 that the profile is attached to.
        final ProfileBuilder probeParams = new ProfileBuilder();
        probeParams.signal = renderParams;
        probeParams.signalEnabled = true;
        probeParams.channel = sortParams;
        probeParams.extended = true;
        probeParams.band = renderParams2;
        probeParams.main = true;
        probeParams.harmonic = colorParams;
        probeParams.noiseFlag = true;


        ProbeConfig2 config = probeParams.build(key);
        // The COMPOUND node exists only after build. Whatever resolveVisible returns must be a
        // CompoundScanItem or the cast throws.
        final ScanItem compound = (ScanItem) config.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());
        if (compound != null) {
            if (compound.resolveVisible() != null) {
                ((CompoundScanItem) compound.resolveVisible()).setFlagAndNotify(true);

            }

        }


        FrameProcessor profile = new FrameProcessor();
        ModeTable2 modeSpec = new ModeTable2();
        // The 256 for B and BM matches colorParams.baseFreq, which renderer2 uses for those same two
        // modes. Other modes run with beamCount 128 on renderer1. Keep these in step.
        modeSpec.addMode(Setting.ScanMode.MODE_B.toString(), renderParams.height, 256, 0);
        modeSpec.addMode(Setting.ScanMode.MODE_BM.toString(), renderParams.height, 256, 0);
        modeSpec.addMode(Setting.ScanMode.MODE_BC.toString(), renderParams.height, renderParams.width, 32);
        modeSpec.addMode(Setting.ScanMode.MODE_BP.toString(), renderParams.height, renderParams.width, 32);
        modeSpec.addMode(Setting.ScanMode.MODE_BD.toString(), renderParams.height, renderParams.width, 32);

        profile.imageSource = modeSpec;
        LinkConfig linkConfig = new LinkConfig();
        linkConfig.lanes = 2;
        linkConfig.channels = 2;
        // enabled is cleared after configure, so both factories below receive it as off.
        linkConfig.configure(false, -1);
        linkConfig.enabled = false;
        profile.spectrumSource = CompounderFactory.create(linkConfig);
        profile.colorSource = SignalTransformer.create(linkConfig);
        profile.pwSource = new BlockDataBuffer();
        // UltrasoundDevice.loadData fetches session bytes from this FrameEncoder.
        profile.dopplerOverlay = new FrameEncoder();
        profile.scanConverter = new AveragingFilter(1);


        MasterCompounder sniperExecute = new MasterCompounder();
        // Makes one factor per gain entry; gains must have at least four values.
        float[] arr = new float[4];
        for (int i = 0; i < 4; i++) {
            arr[i] = (float) (770000.0 / renderParams.gains[i]);
        }
        // The two renderers share every argument except the first, width 128 here and 256 for
        // renderer2. The last argument is 0.50 for this model.
        MultiBandProcessor renderer1 = new MultiBandProcessor(renderParams.width, renderParams.height, renderParams.startX, renderParams.startY, 7.0f, arr, 0.50f);
        MultiBandProcessor renderer2 = new MultiBandProcessor(colorParams.baseFreq, renderParams.height, renderParams.startX, renderParams.startY, 7.0f, arr, 0.50f);
        sniperExecute.registerDefault(renderer1);
        sniperExecute.register(renderer2, Setting.ScanMode.MODE_B.toString());
        sniperExecute.register(renderer2, Setting.ScanMode.MODE_BM.toString());
        profile.processor = sniperExecute;


        // sendRawData in UltrasoundDevice passes packets to this profile, so it must be set before
        // returning.
        config.profile = profile;
        return config;
    }


    /**
     * Maps a data code to a gain offset independent of depth: 0x90 gives 7, 0xa0 gives -7, and
     * anything else gives 0.
     */
    static class Sl7cOffsetCurve implements GainFunction {


        @Override
        public float gainAt(int depth, int data) {
            if (data == 0x90) {
                return 7.f;
            } else if (data == 0xa0) {
                return -7.f;
            } else {
                return 0.f;
            }

        }
    }
}
