package app.probe;

import java.util.ArrayList;
import java.util.List;

/**
 * Device for model DW-L2S. It has a single transmit channel, and every radio, exposure, buffer and
 * colour value is fixed in buildTransmitConfig.
 */
class DwProbeDevice extends BaseDevice {
    DwProbeDevice(String devName) {
        // The name is read as text up to a space, then one variant character, then one skipped
        // character, then the code suffix. For "Probe A-12", dn is 5, the variant is 'A' and the
        // code is "DWP12". With no space dn is -1, so the first character becomes the variant and
        // the suffix starts at index 2. A name shorter than dn + 3 makes substring throw.
        int dn = devName.indexOf(' ');
        code = ("DWP" + devName.substring(dn + 3)).toUpperCase();
        model = "DW-L2S";
        variant = devName.charAt(dn + 1);
        name = devName;

        ProbeNode transmitChannel = buildTransmitChannel(ProbeType.PROBE_WIFI.toString() + "." + getSuffix() + "." + ChainSlot.TRANS_DEFAULT.toString());
        // probes must be assigned before buildProbeConfig runs, because that method reads
        // probes.get(0).
        probes = new ArrayList<>();
        probes.add(transmitChannel);
        graph = buildProbeConfig();
    }

    @Override
    public Channel createSession(MessageCodec model) {
        UltrasoundDevice device = new UltrasoundDevice(model);

        // Each session gets a newly built graph over the shared probes list, not the graph field.
        SettingsClient manager = ItemRegistry.forPipeline(buildProbeConfig());
        device.setSettingsManager(manager);

        ConfigHolder proc = ProfileFactory.createDefaultHolder();
        proc.gainFunction = new DwGainTable();
        device.setDataPipe(proc);

        device.setOwner(this);

        return device;
    }

    @Override
    protected MessageCodec createModel() {
        return new CodecDefault();
    }

    public NodeGraph buildProbeConfig() {
        BeamformerFrontEnd beamformChannel = new BeamformerFrontEnd(false, false, probes, 0);

        ChainCollector collector = new ChainCollector();
        beamformChannel.addObserver(collector);
        // Only the first probe is registered with the collector.
        collector.register(probes.get(0).config, ChainSlot.TRANS_DEFAULT.toString());

        LiveSwitch probeSwitch = new LiveSwitch(true, true, false);

        return NodeGraph.fromNodes(
                new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(), BaseDevice.parseIndex(name)),
                probeSwitch,
                beamformChannel
        );
    }

    ProbeNode buildTransmitChannel(String id) {
        ProbeConfig2 transmitConfig = buildTransmitConfig(id + '.' + ProbeConfig2.ScanMode.DEFAULT.toString());
        NodeGraph pipeline = transmitConfig.config;

        List<ProbeConfig2> probes = new ArrayList<>();
        probes.add(transmitConfig);

        ScanItem pipelineChannel = new ChainProcessor(false, false, probes, false);
        ChainLinker linker = new ChainLinker();
        linker.link(pipeline, ProbeConfig2.ScanMode.DEFAULT.toString());
        pipelineChannel.addObserver(linker);


        NodeGraph driver = NodeGraph.fromNodes(pipelineChannel);
        return new ProbeNode(id, driver, transmitConfig);
    }

    ProbeConfig2 buildTransmitConfig(String id) {
        ImageConfig.RadioParams radioParams = new ImageConfig.RadioParams();
        radioParams.pulseRate = 100000.0f;
        radioParams.samplingRate = GainUtil.computeRate(19.2f);
        radioParams.enabled = true;
        radioParams.clockMhz = 19.2f;
        radioParams.lineCount = 128;
        radioParams.sampleCount = 512;

        // These are 40,000,000 divided by 1, 2, 3 and 4. They are divisors for the filter taps
        // below, so a zero would give an infinite tap.
        radioParams.frequencies[0] = 4000_0000;
        radioParams.frequencies[1] = 2000_0000;
        radioParams.frequencies[2] = 1333_3333;
        radioParams.frequencies[3] = 1000_0000;

        radioParams.cycles[0] = 502;
        radioParams.cycles[1] = 502;
        radioParams.cycles[2] = 502;
        radioParams.cycles[3] = 502;

        radioParams.depths[0] = 10.0f;
        radioParams.depths[1] = 20.0f;
        radioParams.depths[2] = 30.0f;
        radioParams.depths[3] = 40.0f;

        // Twice the first frequency.
        radioParams.maxFrequency = 8000_0000;
        radioParams.ratios[0] = 2;
        radioParams.ratios[1] = 4;
        radioParams.ratios[2] = 6;
        radioParams.ratios[3] = 8;

        radioParams.lookup = new LookupTableBuilder(5).build();

        ImageConfig.ExposureSettings exposureParams = new ImageConfig.ExposureSettings();
        // channelCount 1 matches the single column filled in both gain tables, and order 3 matches
        // the three offsets.
        exposureParams.index = 0;
        exposureParams.channel = 1;
        exposureParams.gainTable[0][0] = 3.0f;
        exposureParams.gainTable[1][0] = 6.0f;
        exposureParams.gainTable[2][0] = 12.0f;
        exposureParams.gainTable[3][0] = 20.0f;
        exposureParams.channelCount = 1;
        exposureParams.gainTable2[0][0] = 3.0f;
        exposureParams.gainTable2[1][0] = 6.0f;
        exposureParams.gainTable2[2][0] = 12.0f;
        exposureParams.gainTable2[3][0] = 20.0f;
        exposureParams.minDepth = 16.0f;
        exposureParams.maxDepth = 20.0f;
        exposureParams.order = 3;
        exposureParams.offsets[0] = 0;
        exposureParams.offsets[1] = 7;
        exposureParams.offsets[2] = -7;

        // count 4, passes 5, taps 8, shift 5 and repeats 3 equal the number of entries filled in
        // sizes, phases, widths, delays and masks. Change each pair together.
        ImageConfig.BufferParams bufferParams = new ImageConfig.BufferParams();
        bufferParams.offset = 0;
        bufferParams.depth = 4;
        bufferParams.weights[0] = 3.0f;
        bufferParams.weights[1] = 6.0f;
        bufferParams.weights[2] = 12.0f;
        bufferParams.weights[3] = 20.0f;
        bufferParams.window = 10;
        bufferParams.blockSize = 16;
        // Follows sampleCount, so 256 here.
        bufferParams.halfSample = radioParams.sampleCount / 2;
        bufferParams.step = 16;
        bufferParams.size = 64;
        bufferParams.count = 4;
        bufferParams.sizes[0] = 1000;
        bufferParams.sizes[1] = 1600;
        bufferParams.sizes[2] = 2500;
        bufferParams.sizes[3] = 4000;
        bufferParams.gain = 10.0f;
        bufferParams.limit = 16;
        bufferParams.passes = 5;
        bufferParams.phases[0] = 0;
        bufferParams.phases[1] = 7;
        bufferParams.phases[2] = 12;
        bufferParams.phases[3] = -7;
        bufferParams.phases[4] = -12;
        bufferParams.decimation = 4;
        bufferParams.thresholds[0] = 3.0f;
        bufferParams.thresholds[1] = 6.0f;
        bufferParams.thresholds[2] = 12.0f;
        bufferParams.thresholds[3] = 20.0f;
        bufferParams.taps = 8;
        bufferParams.widths[0] = 1250;
        bufferParams.widths[1] = 2000;
        bufferParams.widths[2] = 3200;
        bufferParams.widths[3] = 4000;
        bufferParams.widths[4] = 2500;
        bufferParams.widths[5] = 4000;
        bufferParams.widths[6] = 6400;
        bufferParams.widths[7] = 8000;
        bufferParams.steps = 8;
        bufferParams.scale = 10.0f;
        bufferParams.shift = 5;
        bufferParams.delays[0] = 0;
        bufferParams.delays[1] = 7;
        bufferParams.delays[2] = 12;
        bufferParams.delays[3] = -7;
        bufferParams.delays[4] = -12;
        bufferParams.repeats = 3;
        bufferParams.masks[0] = 255;
        bufferParams.masks[1] = 128;
        bufferParams.masks[2] = 64;
        bufferParams.useTable = true;
        bufferParams.invert = true;

        ImageConfig.ColorSettings colorParams = new ImageConfig.ColorSettings();
        colorParams.size = 256;
        colorParams.width = 128;
        colorParams.gate = 32;
        colorParams.bandWidth = 128;
        colorParams.bandHeight = 32;

        ImageConfig config = new ImageConfig();
        config.radio = radioParams;
        config.radioEnabled = true;
        config.exposure = exposureParams;
        config.exposureEnabled = true;
        config.buffer = bufferParams;
        config.bufferEnabled = true;
        config.color = colorParams;
        config.colorEnabled = true;

        ProbeConfig2 probeConfig = config.build(id);
        // The compound node exists only after config.build, so this step must come after it. A
        // visible node that is not a CompoundScanItem makes the cast throw.
        ScanItem compoundItem = (ScanItem) probeConfig.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());
        if (compoundItem != null && compoundItem.resolveVisible() != null) {
            ((CompoundScanItem) compoundItem.resolveVisible()).setFlagAndNotify(true);
        }

        FrameProcessor processor = new FrameProcessor();

        ModeTable2 scanModeTable = new ModeTable2();
        // B and BM use a fixed 256 where the other modes take lineCount (128) and 32.
        scanModeTable.addMode(Setting.ScanMode.MODE_B.toString(), radioParams.sampleCount, 256, 0);
        scanModeTable.addMode(Setting.ScanMode.MODE_BM.toString(), radioParams.sampleCount, 256, 0);
        scanModeTable.addMode(Setting.ScanMode.MODE_BC.toString(), radioParams.sampleCount, radioParams.lineCount, 32);
        scanModeTable.addMode(Setting.ScanMode.MODE_BP.toString(), radioParams.sampleCount, radioParams.lineCount, 32);
        scanModeTable.addMode(Setting.ScanMode.MODE_BD.toString(), radioParams.sampleCount, radioParams.lineCount, 32);
        processor.imageSource = scanModeTable;

        LinkConfig linkConfig = new LinkConfig();
        linkConfig.txChannels = 2;
        linkConfig.rxChannels = 2;
        linkConfig.configure(false, -1);
        // Assigned after configure, so false is the value in place when the factories below read
        // linkConfig.
        linkConfig.active = false;

        processor.spectrumSource = CompounderFactory.create(linkConfig);
        processor.colorSource = SignalTransformer.create(linkConfig);
        processor.pwSource = new BlockDataBuffer();
        processor.dopplerOverlay = new SettingsPacketBuilder();
        processor.scanConverter = new Buffers.AveragingFilter(1);

        MasterCompounder compounderRegistry = new MasterCompounder();
        float[] filter_tap = new float[4];
        // The bound of 4 matches the four frequencies. The taps come out as 0.01925, 0.0385, about
        // 0.05775 and 0.077.
        for (int i = 0; i < 4; ++i) {
            filter_tap[i] = (float) (770_000.0 / radioParams.frequencies[i]);
        }

        // BProcessor spans lineCount (128) and CProcessor spans colorParams.size (256). Both share
        // the same taps.
        MultiBandProcessor BProcessor = new MultiBandProcessor(radioParams.lineCount, radioParams.sampleCount, radioParams.pulseRate,
                radioParams.samplingRate, 7.0f, filter_tap, 0.4f);
        MultiBandProcessor CProcessor = new MultiBandProcessor(colorParams.size, radioParams.sampleCount, radioParams.pulseRate,
                radioParams.samplingRate, 7.0f, filter_tap, 0.4f);

        // BProcessor is the registered default, and CProcessor is registered for B and BM only.
        compounderRegistry.registerDefault(BProcessor);
        compounderRegistry.register(CProcessor, Setting.ScanMode.MODE_B.toString());
        compounderRegistry.register(CProcessor, Setting.ScanMode.MODE_BM.toString());

        processor.processor = compounderRegistry;

        probeConfig.profile = processor;

        return probeConfig;
    }

    /**
     * The channel is ignored. Offset 0x90 gives 7, 0xA0 gives -7, and any other offset gives 0.
     */
    static class DwGainTable implements GainFunction {
        @Override
        public float gainAt(int channel, int offset) {
            if (offset == 0x90) return 7.0f;
            if (offset == 0xA0) return -7.0f;
            return 0.0f;
        }
    }
}
