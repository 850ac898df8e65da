package app.probe;

import java.util.ArrayList;
import java.util.List;

/**
 * SL-7C probe. It has the same layout as the RC-90, but uses USB response handling, a
 * ProbeSession2 connection, ControlledSequence and ToggleSetting.
 */
class Sl7cProbe extends BaseDevice {


    Sl7cProbe(String raw) {
        int index = raw.indexOf(" ");
        // Parsed as in Rc90Probe with prefix "WHP": "AB C-12" gives letter 'C' and code "WHP12".
        // Shorter input throws.
        code = ("WHP" + raw.substring(index + 3)).toUpperCase();
        model = "SL-7C";
        letter = raw.charAt(index + 1);
        fullName = raw;
        ProbeNode group1 = createTransducerGroup(ProbeType.PROBE_USB.toString() + "." + getKey() + "." + ChainSlot.TRANS_DEFAULT.toString());

        // probes must exist before buildChannelConfig calls probes.get(0).
        probes = new ArrayList<>();
        probes.add(group1);
        graph = buildChannelConfig();

    }

    @Override
    public Channel createSession(MessageCodec codec) {
        // Each session builds its own registry from a fresh graph. device is assigned last, so
        // during the setter calls getProbe() is still null.
        UltrasoundDevice daq = new UltrasoundDevice(codec);
        ItemRegistry suv = ItemRegistry.forPipeline(buildChannelConfig());
        daq.setSettingsManager(suv);

        ConfigHolder holder = UsbResponseFactory.createConfigHolder();
        holder.gainFunction = new Sl7cOffsetCurve();
        daq.setDataPipe(holder);
        daq.device = this;
        return daq;

    }

    @Override
    protected MessageCodec createConnection() {
        ProbeSession2 sl = new ProbeSession2();
        // The preset table is attached before the codec is returned, so every session codec
        // already carries it.
        sl.attachSocket(new SlPresetTable());
        return sl;
    }


    public NodeGraph buildChannelConfig() {


        ScanItem beam = new ControlledSequence(false, false, probes, 0);
        ChainCollector chain = new ChainCollector();
        beam.addObserver(chain);
        chain.setDefault(((ProbeNode) probes.get(0)).config, ChainSlot.TRANS_DEFAULT.toString());

        ScanItem switch1 = new ToggleSetting(true, true, false);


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
        renderParams.startAngle = 100000.0f;


        // The wavelength comes from GainUtil.toLinear(25.6f), not from a wave-number formula, and
        // the same 25.6 is stored in rate. steered is true here.
        renderParams.wavelength = GainUtil.toLinear(25.6f);

        renderParams.steered = true;
        renderParams.rate = 25.6f;
        renderParams.beamCount = 128;
        renderParams.sampleCount = 512;
        // rates, offsets, depths and orders are parallel arrays of four. The loop near the end
        // reads rates[0..3].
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
        // frameRate and scale are 8 here, where the RC-90 uses 20 / 3 ≈ 6.667 for both.
        renderParams2.frameRate = 8;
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
        renderParams2.scale = 8;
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


        final ProfileBuilder probeParams = new ProfileBuilder();
        probeParams.radio = renderParams;
        probeParams.radioOn = true;
        probeParams.exposure = sortParams;
        probeParams.exposureOn = true;
        probeParams.buffer = renderParams2;
        probeParams.bufferOn = true;
        probeParams.color = colorParams;
        probeParams.colorOn = true;


        ProbeConfig2 config = probeParams.build(key);
        // The COMPOUND flag is set only when the item exists and resolves to a visible item.
        final ScanItem compound = (ScanItem) config.graph.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());
        if (compound != null) {
            if (compound.resolveVisible() != null) {
                ((CompoundScanItem) compound.resolveVisible()).setFlagAndNotify(true);

            }

        }


        FrameProcessor profile = new FrameBuilder2();
        ModeTable2 modeSpec = new ModeTable2();
        // The 256 for B and BM matches colorParams.width, which renderer2 uses for those same two
        // modes. Other modes run with beamCount 128 on renderer1. Keep these in step.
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
        // Assigned after configure, so enabled stays false regardless of what configure set.
        linkConfig.enabled = false;
        profile.spectrumSource = CompounderFactory.create(linkConfig);
        profile.colorSource = FilterFactory.create(linkConfig);
        profile.pwSource = new BlockDataBuffer();
        profile.dopplerOverlay = new FrameEncoder();
        profile.scanConverter = new Buffers.AveragingFilter(1);


        MasterCompounder sniperExecute = new MasterCompounder();
        float[] arr = new float[4];
        for (int i = 0; i < 4; i++) {
            // For example, 770000 / 20000000 = 0.0385 and 770000 / 13333333 ≈ 0.05775.
            arr[i] = (float) (770000.0 / renderParams.rates[i]);
        }
        // The last argument is 0.50f for both renderers, where the RC-90 passes 1.00f.
        MultiBandProcessor renderer1 = new MultiBandProcessor(renderParams.beamCount, renderParams.sampleCount, renderParams.startAngle, renderParams.wavelength, 7.0f, arr, 0.50f);
        MultiBandProcessor renderer2 = new MultiBandProcessor(colorParams.width, renderParams.sampleCount, renderParams.startAngle, renderParams.wavelength, 7.0f, arr, 0.50f);
        sniperExecute.registerDefault(renderer1);
        sniperExecute.register(renderer2, Setting.ScanMode.MODE_B.toString());
        sniperExecute.register(renderer2, Setting.ScanMode.MODE_BM.toString());
        profile.processor = sniperExecute;


        config.profile = profile;
        return config;
    }


    /**
     * depth is unused. Only 0x90 and 0xa0 give a nonzero result, +7 and -7.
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
