package app.probe;

import java.util.ArrayList;
import java.util.List;

/**
 * RC-90 probe: one transducer group with a single default config, sessions over the default codec.
 */
class Rc90Probe extends BaseDevice {


    Rc90Probe(String raw) {
        // The letter is the character right after the first space, and the code is everything from
        // two characters past it. For "AB C-12" the letter is 'C' and the code is "RCP12". Shorter
        // input throws StringIndexOutOfBoundsException.
        int index = raw.indexOf(" ");
        code = ("RCP" + raw.substring(index + 3)).toUpperCase();
        model = "RC-90";
        letter = raw.charAt(index + 1);
        fullName = raw;
        ProbeNode group1 = createTransducerGroup(ProbeType.PROBE_WIFI.toString() + "." + getKey() + "." + ChainSlot.TRANS_DEFAULT.toString());

        // probes must be set before buildChannelConfig, which reads probes.get(0).
        probes = new ArrayList<>();
        probes.add(group1);
        graph = buildChannelConfig();

    }

    @Override
    public Channel createSession(MessageCodec codec) {
        // Each session gets its own registry built from a fresh graph, not from the graph field.
        // device is assigned last, so getProbe() returns null inside the setter calls above, and
        // getActiveGroup yields null there.
        UltrasoundDevice daq = new UltrasoundDevice(codec);
        ItemRegistry suv = ItemRegistry.forPipeline(buildChannelConfig());
        daq.setSettingsManager(suv);

        ConfigHolder holder = ResponseFactory.createConfigHolder();
        holder.gainFunction = new Rc90OffsetCurve();
        daq.setDataPipe(holder);
        daq.device = this;
        return daq;

    }

    @Override
    protected MessageCodec createConnection() {
        return new CodecDefault();
    }


    double computeWaveNumber(double frq, int depth) {
        // With the arguments used below, 0.1 and 256, this gives 25.6 / 565.4866776461628 * 2π,
        // about 0.2844.
        return frq * depth / 565.4866776461628 * 2.0 * Math.PI;
    }

    public NodeGraph buildChannelConfig() {


        // The beam item is built over the probes list as it stands, so only groups already added
        // are included.
        ScanItem beam = new BeamformerFrontEnd(false, false, probes, 0);
        ChainCollector chain = new ChainCollector();
        beam.addObserver(chain);
        chain.setDefault(((ProbeNode) probes.get(0)).config, ChainSlot.TRANS_DEFAULT.toString());

        ScanItem switch1 = new LiveSwitch(true, true, false);


        ChannelSet channel = new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(), BaseDevice.extractId(fullName));

        return NodeGraph.fromNodes(channel, switch1, beam);
    }


    ProbeNode createTransducerGroup(String key) {
        ProbeConfig2 channel1 = buildChannel(key + "." + ProbeConfig2.ScanMode.DEFAULT.toString());
        NodeGraph channisPW2 = channel1.graph;
        List channels = new ArrayList<>();
        channels.add(channel1);
        ScanItem beam = new ChainProcessor(false, false, channels, false);

        ChainLinker chain = new ChainLinker();
        chain.attach(channisPW2, ProbeConfig2.ScanMode.DEFAULT.toString());
        beam.addObserver(chain);
        NodeGraph channisPW22 = NodeGraph.fromNodes(beam);

        return new ProbeNode(key, channisPW22, channel1);


    }


    ProbeConfig2 buildChannel(String key) {


        ImageConfig.RadioParams renderParams = new ImageConfig.RadioParams();
        renderParams.startAngle = -90.0f;

        // 100 / 1000.0 is 0.1 because of the double literal. Integer 100 / 1000 would give 0.
        float wavelength = (float) computeWaveNumber(100 / 1000.0, 256);
        renderParams.wavelength = wavelength;

        renderParams.steered = false;
        // rates, offsets, depths and orders are four parallel entries each. The loop near the end
        // reads rates[0..3].
        renderParams.beamCount = 128;
        renderParams.sampleCount = 512;
        int mod1 = 502;
        renderParams.rates[0] = 20000000.0f;
        renderParams.rates[1] = 13333333.0f;
        renderParams.rates[2] = 10000000.0f;
        renderParams.rates[3] = 6666666.5f;
        renderParams.offsets[0] = mod1;
        renderParams.offsets[1] = mod1;
        renderParams.offsets[2] = mod1;
        renderParams.offsets[3] = mod1;
        renderParams.depths[0] = 20.0f;
        renderParams.depths[1] = 30.0f;
        renderParams.depths[2] = 40.0f;
        renderParams.depths[3] = 60.0f;
        renderParams.maxRate = 40000000.0f;
        renderParams.orders[0] = 2;
        renderParams.orders[1] = 3;
        renderParams.orders[2] = 4;
        renderParams.orders[3] = 6;
        renderParams.table = new LookupTableBuilder(5).build();

        ImageConfig.ExposureSettings sortParams = new ImageConfig.ExposureSettings();
        sortParams.minIndex = 0;
        sortParams.maxIndex = 2;
        sortParams.rangeTable[0][0] = 6.0f;
        sortParams.rangeTable[0][1] = 12.0f;
        sortParams.rangeTable[1][0] = 9.0f;
        sortParams.rangeTable[1][1] = 15.0f;
        sortParams.rangeTable[2][0] = 12.0f;
        sortParams.rangeTable[2][1] = 20.0f;
        sortParams.rangeTable[3][0] = 15.0f;
        sortParams.rangeTable[3][1] = 30.0f;
        sortParams.count = 2;
        sortParams.altRangeTable[0][0] = 6.0f;
        sortParams.altRangeTable[0][1] = 12.0f;
        sortParams.altRangeTable[1][0] = 9.0f;
        sortParams.altRangeTable[1][1] = 15.0f;
        sortParams.altRangeTable[2][0] = 12.0f;
        sortParams.altRangeTable[2][1] = 20.0f;
        sortParams.altRangeTable[3][0] = 15.0f;
        sortParams.altRangeTable[3][1] = 25.0f;
        sortParams.gain = 10.0f;
        sortParams.offset = 13.2f;
        sortParams.steps = 3;
        sortParams.shifts[0] = 0;
        sortParams.shifts[1] = 7;
        sortParams.shifts[2] = -7;
        ImageConfig.BufferParams renderParams2 = new ImageConfig.BufferParams();
        renderParams2.startIndex = 0;
        renderParams2.depth = 4;

        renderParams2.rates[0] = 6.0f;
        renderParams2.rates[1] = 12.0f;
        renderParams2.rates[2] = 20.0f;
        renderParams2.rates[3] = 30.0f;
        renderParams2.count = 10;
        renderParams2.size = 16;
        // 512 / 2 = 256.
        renderParams2.halfSamples = renderParams.sampleCount / 2;
        renderParams2.blockSize = 16;
        renderParams2.frameSize = 64;
        renderParams2.stride = 8;
        renderParams2.frequencies[0] = 1250;
        renderParams2.frequencies[1] = 1600;
        renderParams2.frequencies[2] = 3200;
        renderParams2.frequencies[3] = 4000;
        renderParams2.frequencies[4] = 2500;
        renderParams2.frequencies[5] = 3200;
        renderParams2.frequencies[6] = 4000;
        renderParams2.frequencies[7] = 6400;
        renderParams2.frameRate = 20.0f / 3;
        renderParams2.blockCount = 16;
        renderParams2.passes = 5;
        renderParams2.shifts[0] = 0;
        renderParams2.shifts[1] = 7;
        renderParams2.shifts[2] = 12;
        renderParams2.shifts[3] = -7;
        renderParams2.shifts[4] = -12;
        renderParams2.bandCount = 4;
        renderParams2.weights[0] = 6.0f;
        renderParams2.weights[1] = 12.0f;
        renderParams2.weights[2] = 20.0f;
        renderParams2.weights[3] = 30.0f;
        renderParams2.tapCount = 8;
        renderParams2.frequencies2[0] = 1250;
        renderParams2.frequencies2[1] = 2000;
        renderParams2.frequencies2[2] = 3200;
        renderParams2.frequencies2[3] = 4000;
        renderParams2.frequencies2[4] = 2500;
        renderParams2.frequencies2[5] = 4000;
        renderParams2.frequencies2[6] = 6400;
        renderParams2.frequencies2[7] = 8000;
        renderParams2.tapSize = 8;
        renderParams2.scale = 20.0f / 3;
        renderParams2.orderCount = 4;
        renderParams2.gains[0] = 8.0f;
        renderParams2.gains[1] = 8.0f;
        renderParams2.gains[2] = 8.0f;
        renderParams2.gains[3] = 20.0f / 3;
        renderParams2.levelCount = 5;
        renderParams2.shiftsB[0] = 0;
        renderParams2.shiftsB[1] = 7;
        renderParams2.shiftsB[2] = 12;
        renderParams2.shiftsB[3] = -7;
        renderParams2.shiftsB[4] = -12;
        renderParams2.groupCount = 3;
        renderParams2.masks[0] = 255;
        renderParams2.masks[1] = 128;
        renderParams2.masks[2] = 64;
        renderParams2.enabled = true;
        renderParams2.active = true;

        ImageConfig.ColorSettings colorParams = new ImageConfig.ColorSettings();
        colorParams.width = 256;
        colorParams.height = 128;
        colorParams.step = 32;
        colorParams.span = 128;
        colorParams.stride = 32;


        final ImageConfig probeParams = new ImageConfig();
        probeParams.radio = renderParams;
        probeParams.radioOn = true;
        probeParams.exposure = sortParams;
        probeParams.exposureOn = true;
        probeParams.buffer = renderParams2;
        probeParams.bufferOn = true;
        probeParams.color = colorParams;
        probeParams.colorOn = true;


        ProbeConfig2 config = probeParams.build(key);
        // The flag is set only when the built graph has a COMPOUND item with a visible resolution.
        // Otherwise the config is used as built.
        final ScanItem compound = (ScanItem) config.graph.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());
        if (compound != null) {
            if (compound.resolveVisible() != null) {
                ((CompoundScanItem) compound.resolveVisible()).setFlagAndNotify(true);

            }

        }


        FrameProcessor profile = new FrameProcessor();
        ModeTable2 modeSpec = new ModeTable2();
        // The 256 given for B and BM equals colorParams.width. renderer2 takes that width in place
        // of beamCount and is registered for exactly these two modes, while the other modes run
        // with beamCount 128 on the default renderer1. Change these together.
        modeSpec.addMode(Setting.ScanMode.MODE_B.toString(), renderParams.sampleCount, 256, 0);
        modeSpec.addMode(Setting.ScanMode.MODE_BM.toString(), renderParams.sampleCount, 256, 0);
        modeSpec.addMode(Setting.ScanMode.MODE_BC.toString(), renderParams.sampleCount, renderParams.beamCount, 32);
        modeSpec.addMode(Setting.ScanMode.MODE_BP.toString(), renderParams.sampleCount, renderParams.beamCount, 32);
        modeSpec.addMode(Setting.ScanMode.MODE_BD.toString(), renderParams.sampleCount, renderParams.beamCount, 32);

        profile.imageSource = modeSpec;
        LinkConfig linkConfig = new LinkConfig();
        linkConfig.rxLanes = 2;
        linkConfig.txLanes = 2;
        linkConfig.configure(false, -1);
        // enabled is set after configure, so false holds whatever configure chose.
        linkConfig.enabled = false;
        profile.spectrumSource = CompounderFactory.create(linkConfig);
        profile.colorSource = FilterFactory.create(linkConfig);
        profile.pwSource = new BlockDataBuffer();
        profile.dopplerOverlay = new SettingsPacketBuilder();
        profile.scanConverter = new Buffers.AveragingFilter(1);


        MasterCompounder sniperExecute = new MasterCompounder();
        float[] arr = new float[4];
        for (int i = 0; i < 4; i++) {
            // For example, 770000 / 20000000 = 0.0385, 770000 / 10000000 = 0.077 and 770000 /
            // 6666666.5 ≈ 0.1155.
            arr[i] = (float) (770000.0 / renderParams.rates[i]);
        }
        MultiBandProcessor renderer1 = new MultiBandProcessor(renderParams.beamCount, renderParams.sampleCount, renderParams.startAngle, renderParams.wavelength, 7.0f, arr, 1.00f);
        MultiBandProcessor renderer2 = new MultiBandProcessor(colorParams.width, renderParams.sampleCount, renderParams.startAngle, renderParams.wavelength, 7.0f, arr, 1.00f);
        sniperExecute.registerDefault(renderer1);
        sniperExecute.register(renderer2, Setting.ScanMode.MODE_B.toString());
        sniperExecute.register(renderer2, Setting.ScanMode.MODE_BM.toString());
        profile.processor = sniperExecute;


        config.profile = profile;
        return config;
    }


    /**
     * Ignores depth. Only the exact values 0x90 and 0xa0 give a nonzero result, +7 and -7.
     */
    static class Rc90OffsetCurve implements GainFunction {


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
