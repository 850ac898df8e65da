package app.probe;

import java.util.ArrayList;
import java.util.List;

import app.probe.AveragingFilter;
import app.probe.Setting.ImageFeature;
import app.probe.Setting.ScanMode;
import app.probe.Setting.WifiModule;

class WifiProbeDevice extends BaseDevice {

    WifiProbeDevice(String name) {
        // The name must contain a space followed by at least three characters. The tag is the
        // character right after the space, and the display name is "WHP" plus the rest from the
        // third character after the space, in upper case. For example, "ab cdEF" gives tag 'c' and
        // display name "WHPEF".
        int pos = name.indexOf(" ");
        this.displayName = ("WHP" + name.substring(pos+3)).toUpperCase();
        this.model = "SH-2CS";
        this.tag = name.charAt(pos + 1);
        this.name = name;
        // probes and name must be assigned before buildPipeline, which reads both.
        ProbeNode transDefaultInfo = createTransducerChannel(ProbeType.PROBE_USB.toString() + "." + typeCode() + "." + ChainSlot.TRANS_DEFAULT.toString());
        probes = new ArrayList<ProbeNode>();
        probes.add(transDefaultInfo);
        this.graph = buildPipeline();
    }

    @Override
    public Channel createSession(MessageCodec config) {
        UltrasoundDevice data = new UltrasoundDevice(config);
        // Each session gets new setting items from its own pipeline. The ProbeNode objects in
        // probes are shared across sessions.
        NodeGraph pipeline = buildPipeline();
        SettingsManager settingsManager = ItemRegistry.forPipeline(pipeline);
        data.setSettingsManager(settingsManager);
        GainFunction gainFunction = new GainTable();
        ConfigHolder config2 = ResponseFactory.create();
        config2.gainFunction = gainFunction;
        data.setDataPipe(config2);

        data.owner = this;

        return data;
    }

    @Override
    protected MessageCodec createConfig() {
        ProbeSession2 config = new ProbeSession2();
        config.attachSocket(new ModeTable());
        return config;
    }


    public NodeGraph buildPipeline() {
        ScanItem presetTransducer = null;
        List<ProbeNode> tmp = probes;
        presetTransducer = new ControlledSequence(false, false, tmp, 0);

        ChainCollector presetTransducer1 = new ChainCollector();
        presetTransducer.addObserver(presetTransducer1);
        // The first probe's config is registered as the default transducer config.
        presetTransducer1.add(((ProbeNode) probes.get(0)).config, ChainSlot.TRANS_DEFAULT.toString());


        ToggleSetting serialPort = new ToggleSetting(true, true, false);
        // The wifi channel default comes from the device name.
        ScanItem wifiModule = new ChannelSet(true, false, WifiModule.WIFI_MODUAL_BM23.toString(), BaseDevice.channelOf(name));

        NodeGraph wifiModulePipeline = NodeGraph.fromNodes(wifiModule, serialPort, presetTransducer);
        return wifiModulePipeline;
    }

    ProbeNode createTransducerChannel(String probeUniqueId) {
        String probeChannelId = probeUniqueId;
        List transducerConfigs = new ArrayList<>();
        String transducer = probeChannelId + "." + ProbeConfig2.ScanMode.DEFAULT.toString();
        ProbeConfig2.ScanMode.BUILD_IN_PA.toString();
        ProbeConfig2 config = buildProbeSetup(transducer);
        NodeGraph transducerData = config.config;
        transducerConfigs.add(config);
        ScanItem transducerKey = new ChainProcessor(true, false, transducerConfigs, false);
        ChainLinker compoundMode = new ChainLinker();
        compoundMode.link(transducerData, ProbeConfig2.ScanMode.DEFAULT.toString());
        transducerKey.addObserver(compoundMode);
        NodeGraph controlData = NodeGraph.fromNodes(transducerKey);
        ProbeNode result = new ProbeNode(probeChannelId, controlData, config);
        return result;
    }


    ProbeConfig2 buildProbeSetup(String channelId) {
        ImageConfig.RadioParams radio = new ImageConfig.RadioParams();
        radio.rate = 100000;
        radio.gainDb = GainUtil.toDb(19.2f);
        radio.gainEnabled = true;
        radio.gain = 19.2f;
        radio.colorLines = 128;
        radio.lines = 512;
        // Each frequency equals clock divided by the matching decimation: 80e6 / 2 = 40e6, / 4 =
        // 20e6, / 6 = 13333333, / 8 = 10e6. Change these entries in pairs.
        radio.frequencies[0] = 40000000;
        radio.frequencies[1] = 20000000;
        radio.frequencies[2] = 13333333;
        radio.frequencies[3] = 10000000;
        radio.sampleCounts[0] = 502;
        radio.sampleCounts[1] = 502;
        radio.sampleCounts[2] = 502;
        radio.sampleCounts[3] = 502;
        radio.depths[0] = 10;
        radio.depths[1] = 20;
        radio.depths[2] = 30;
        radio.depths[3] = 40;
        radio.clock = 80000000;
        radio.decimations[0] = 2;
        radio.decimations[1] = 4;
        radio.decimations[2] = 6;
        radio.decimations[3] = 8;
        radio.rangeTable = new RangeTable(5).build();

        ImageConfig.ExposureSettings exposure = new ImageConfig.ExposureSettings();
        exposure.mode = 0;
        exposure.levelCount = 1;
        exposure.levels[0][0] = 3;
        exposure.levels[1][0] = 6;
        exposure.levels[2][0] = 12;
        exposure.levels[3][0] = 20;
        exposure.altLevelCount = 1;
        exposure.altLevels[0][0] = 3;
        exposure.altLevels[1][0] = 6;
        exposure.altLevels[2][0] = 12;
        exposure.altLevels[3][0] = 20;
        exposure.minValue = 16;
        exposure.maxValue = 20;
        exposure.offsetCount = 3;
        exposure.offsets[0] = 0;
        exposure.offsets[1] = 7;
        exposure.offsets[2] = -7;

        ImageConfig.BufferParams buffers = new ImageConfig.BufferParams();
        buffers.mode = 0;
        buffers.focusCount = 4;
        buffers.focusDepths[0] = 3;
        buffers.focusDepths[1] = 6;
        buffers.focusDepths[2] = 12;
        buffers.focusDepths[3] = 20;
        buffers.lineStep = 10;
        buffers.packetSize = 16;
        // 512 / 2 gives 256.
        buffers.lines = radio.lines / 2;
        buffers.minSize = 16;
        buffers.maxSize = 64;
        buffers.prfCount = 4;
        buffers.prfs[0] = 1000;
        buffers.prfs[1] = 1600;
        buffers.prfs[2] = 2500;
        buffers.prfs[3] = 4000;
        buffers.gainStep = 10;
        buffers.samples = 16;
        buffers.steerCount = 5;
        buffers.steers[0] = 0;
        buffers.steers[1] = 7;
        buffers.steers[2] = 12;
        buffers.steers[3] = -7;
        buffers.steers[4] = -12;
        buffers.pwFocusCount = 4;
        buffers.pwFocusDepths[0] = 3;
        buffers.pwFocusDepths[1] = 6;
        buffers.pwFocusDepths[2] = 12;
        buffers.pwFocusDepths[3] = 20;
        buffers.pwPrfCount = 8;
        buffers.pwPrfs[0] = 1250;
        buffers.pwPrfs[1] = 2000;
        buffers.pwPrfs[2] = 3200;
        buffers.pwPrfs[3] = 4000;
        buffers.pwPrfs[4] = 2500;
        buffers.pwPrfs[5] = 4000;
        buffers.pwPrfs[6] = 6400;
        buffers.pwPrfs[7] = 8000;
        buffers.pwSamples = 8;
        buffers.pwGainStep = 10;
        buffers.pwSteerCount = 5;
        buffers.pwSteers[0] = 0;
        buffers.pwSteers[1] = 7;
        buffers.pwSteers[2] = 12;
        buffers.pwSteers[3] = -7;
        buffers.pwSteers[4] = -12;
        buffers.filterCount = 3;
        buffers.filters[0] = 0xFF;
        buffers.filters[1] = 0x80;
        buffers.filters[2] = 0x40;
        buffers.colorEnabled = true;
        buffers.pwEnabled = true;

        ImageConfig.ColorSettings colorData = new ImageConfig.ColorSettings();
        colorData.lines = 256;
        colorData.width = 128;
        colorData.height = 32;
        colorData.altWidth = 128;
        colorData.altHeight = 32;

        ProfileBuilder builder = new ProfileBuilder();
        builder.radio = radio;
        builder.hasRadio = true;
        builder.exposure = exposure;
        builder.hasExposure = true;
        builder.buffers = buffers;
        builder.hasBuffers = true;
        builder.colors = colorData;
        builder.hasColors = true;
        ProbeConfig2 config2 = builder.buildNamed(channelId);

        ScanItem valueItem = (ScanItem) config2.config.nodesByKey.get(ImageFeature.COMPOUND.toString());
        // Compounding starts switched on when the profile has a visible compound item.
        if (valueItem != null && valueItem.resolveVisible() != null) {
            ((CompoundScanItem) valueItem.resolveVisible()).setFlagAndNotify(true);
        }


        FrameBuilder2 bmode = new DefaultFrameBuilder();

        ModeTable2 modes = new ModeTable2();
        // B and BM use 256 lines, which matches bmp's colorData.lines. The color and Doppler modes
        // use radio.colorLines (128), which matches bcp.
        modes.addMode(ScanMode.MODE_B.toString(), radio.lines, 256, 0);
        modes.addMode(ScanMode.MODE_BM.toString(), radio.lines, 256, 0);
        modes.addMode(ScanMode.MODE_BC.toString(), radio.lines, radio.colorLines, 0x20);
        modes.addMode(ScanMode.MODE_BP.toString(), radio.lines, radio.colorLines, 0x20);
        modes.addMode(ScanMode.MODE_BD.toString(), radio.lines, radio.colorLines, 0x20);
        bmode.imageSource = modes;
        LinkConfig link = new LinkConfig();
        link.rxCount = 2;
        link.txCount = 2;
        link.configure(false, -1);
        link.enabled = false;
        bmode.spectrumSource = CompounderFactory.create(link);
        bmode.colorSource = SignalTransformer.create(link);
        bmode.pwSource = new BlockDataBuffer();
        bmode.dopplerOverlay = new EncodedPacketBuilder();
        bmode.scanConverter = new AveragingFilter(1);
        MasterCompounder master = new MasterCompounder();
        float[] array4 = new float[4];
        // Each value is derived from the matching frequency; for example, 770000 / 40e6 = 0.01925.
        // The array length must match the number of frequency entries used.
        for (int i = 0; i < array4.length; i++) array4[i] = (float) (770000.0 / radio.frequencies[i]);
        MultiBandProcessor bcp = new MultiBandProcessor(radio.colorLines, radio.lines, radio.rate, radio.gainDb, 7.0f, array4, 0.4f);
        MultiBandProcessor bmp = new MultiBandProcessor(colorData.lines, radio.lines, radio.rate, radio.gainDb, 7.0f, array4, 0.4f);
        // bcp handles every mode that is not registered explicitly. Only B and BM use bmp.
        master.registerDefault(bcp);
        master.register(bmp, ScanMode.MODE_B.toString());
        master.register(bmp, ScanMode.MODE_BM.toString());
        bmode.processor = master;
        config2.profile = bmode;
        return config2;

    }

    static class GainTable implements GainFunction {
        @Override
        public float gainAt(int index, int code) {
            float delta = 0f;
            if(code == 0x81)
                delta = 7f;
            if(code == 0x83)
                delta = -7;
            return delta;
        }
    }

    static class EncodedPacketBuilder extends FrameEncoder {
        @Override
        byte[] buildFrame(UltrasoundDevice data, int index) {
            return super.buildFrame(data, index);
        }
    }

}
