/*
 * Sets up a probe device whose identity comes from its name and whose settings come from one
 * transmit channel. The constructor derives the code and letter, builds that channel through
 * buildTransmitChannel and buildTransmitConfig, and then wraps it in the device's node graph.
 * buildTransmitConfig fills the signal, channel, band and harmonic groups, has ProfileBuilder turn
 * them into a ProbeConfig2, and attaches a FrameProcessor with a per-mode table and a compounder
 * registry. createSession pairs each new UltrasoundDevice with a freshly built graph over the same
 * probes list and the DwGainTable.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

class DwProbeDevice extends BaseDevice {
    DwProbeDevice(String devName) {
        // The code takes everything from three characters past the first space, and the letter is
        // the character right after that space. For "dev x-ab1" the space is at 3, so the code is
        // "DWPAB1" and the letter is 'x'. With no space, dn is -1, so the code starts at index 2
        // and the letter is the first character. A name too short past the space throws
        // StringIndexOutOfBoundsException.
        int dn = devName.indexOf(' ');
        code = ("DWP" + devName.substring(dn + 3)).toUpperCase();
        model = "DW-L2S";
        letter = devName.charAt(dn + 1);
        name = devName;

        // The channel id joins the probe type, the suffix and the default slot with dots;
        // buildTransmitChannel appends one more segment for the scan mode.
        ProbeNode transmitChannel = buildTransmitChannel(ProbeType.PROBE_WIFI.toString() + "." + getSuffix() + "." + ChainSlot.TRANS_DEFAULT.toString());
        // probes must hold the channel before buildProbeConfig runs, because it reads
        // probes.get(0) and would throw IndexOutOfBoundsException on an empty list.
        probes = new ArrayList<>();
        probes.add(transmitChannel);
        this.pipeline = buildProbeConfig();
    }

    @Override
    public Channel createSession(MessageCodec model) {
        // Each session gets its own graph from a new buildProbeConfig call rather than
        // this.pipeline, though both wrap the same ProbeNode held in probes.
        UltrasoundDevice device = new UltrasoundDevice(model);

        ItemRegistry manager = ItemRegistry.forPipeline(buildProbeConfig());
        device.setSettingsManager(manager);

        // The profile comes from the shared factory; only its gain function is replaced, with the
        // fixed offset table below.
        ConfigHolder proc = ProfileFactory.create();
        proc.gainFunction = new DwGainTable();
        device.setDataPipe(proc);

        device.device = this;

        return device;
    }

    @Override
    protected MessageCodec createStatus() {
        return new CodecDefault();
    }

    public NodeGraph buildProbeConfig() {
        // The front end wraps the whole probes list, and the collector observes it while being
        // attached to the first probe's config graph under the default slot key.
        BeamformerFrontEnd beamformChannel = new BeamformerFrontEnd(false, false, probes, 0);

        ChainCollector collector = new ChainCollector();
        beamformChannel.addObserver(collector);
        collector.attach(probes.get(0).config, ChainSlot.TRANS_DEFAULT.toString());

        LiveSwitch probeSwitch = new LiveSwitch(true, true, false);

        // Node order is the channel set, keyed by the id BaseDevice.extractId takes from the
        // device name, then the live switch, then the front end.
        return NodeGraph.fromNodes(
                new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(), BaseDevice.extractId(name)),
                probeSwitch,
                beamformChannel
        );
    }

    /**
     * Wraps one transmit config in a graph of its own. The config's graph is attached to a linker
     * under the DEFAULT scan-mode key, the linker observes the ChainProcessor, and the returned
     * ProbeNode keeps the id, that one-node graph and the config.
     */
    ProbeNode buildTransmitChannel(String id) {
        ProbeConfig2 transmitConfig = buildTransmitConfig(id + '.' + ProbeConfig2.ScanMode.DEFAULT.toString());
        NodeGraph pipeline = transmitConfig.config;

        // A local list holding only this channel's config, separate from the device's probes
        // field.
        List<ProbeConfig2> probes = new ArrayList<>();
        probes.add(transmitConfig);

        ScanItem pipelineChannel = new ChainProcessor(false, false, probes, false);
        ChainLinker linker = new ChainLinker();
        linker.attach(pipeline, ProbeConfig2.ScanMode.DEFAULT.toString());
        pipelineChannel.addObserver(linker);


        NodeGraph driver = NodeGraph.fromNodes(pipelineChannel);
        return new ProbeNode(id, driver, transmitConfig);
    }

    ProbeConfig2 buildTransmitConfig(String id) {
        BaseSettings.SignalConfig radioParams = new BaseSettings.SignalConfig();
        radioParams.startX = 100000.0f;
        radioParams.startY = GainUtil.convert(19.2f);
        radioParams.enabled = true;
        radioParams.clockMhz = 19.2f;
        radioParams.width = 128;
        radioParams.height = 512;

        // These gains also set the filter taps below. Each tap is 770000 divided by its gain, so
        // 40000000 gives 0.01925 and 10000000 gives 0.077.
        radioParams.gains[0] = 4000_0000;
        radioParams.gains[1] = 2000_0000;
        radioParams.gains[2] = 1333_3333;
        radioParams.gains[3] = 1000_0000;

        radioParams.levels[0] = 502;
        radioParams.levels[1] = 502;
        radioParams.levels[2] = 502;
        radioParams.levels[3] = 502;

        radioParams.scales[0] = 10.0f;
        radioParams.scales[1] = 20.0f;
        radioParams.scales[2] = 30.0f;
        radioParams.scales[3] = 40.0f;

        radioParams.rate = 8000_0000;
        radioParams.delays[0] = 2;
        radioParams.delays[1] = 4;
        radioParams.delays[2] = 6;
        radioParams.delays[3] = 8;

        radioParams.values = new LookupTableBuilder(5).build();

        BaseSettings.ChannelConfig exposureParams = new BaseSettings.ChannelConfig();
        // count is 1 and only column 0 of each curve row is filled; selectMode 3 matches the three
        // selectList entries set below.
        exposureParams.mode = 0;
        exposureParams.count = 1;
        exposureParams.harmonicOffCurves[0][0] = 3.0f;
        exposureParams.harmonicOffCurves[1][0] = 6.0f;
        exposureParams.harmonicOffCurves[2][0] = 12.0f;
        exposureParams.harmonicOffCurves[3][0] = 20.0f;
        exposureParams.secondaryCount = 1;
        exposureParams.harmonicOnCurves[0][0] = 3.0f;
        exposureParams.harmonicOnCurves[1][0] = 6.0f;
        exposureParams.harmonicOnCurves[2][0] = 12.0f;
        exposureParams.harmonicOnCurves[3][0] = 20.0f;
        exposureParams.threshold = 16.0f;
        exposureParams.ratio = 20.0f;
        exposureParams.selectMode = 3;
        exposureParams.selectList[0] = 0;
        exposureParams.selectList[1] = 7;
        exposureParams.selectList[2] = -7;

        BaseSettings.BandConfig bufferParams = new BaseSettings.BandConfig();
        bufferParams.focusStart = 0;
        bufferParams.rows = 4;
        bufferParams.points[0] = 3.0f;
        bufferParams.points[1] = 6.0f;
        bufferParams.points[2] = 12.0f;
        bufferParams.points[3] = 20.0f;
        bufferParams.offsetA = 10;
        bufferParams.scaleA = 16;
        // Half the radio height: 512 / 2 = 256.
        bufferParams.scaleB = radioParams.height / 2;
        bufferParams.scaleC = 16;
        bufferParams.scaleD = 64;
        bufferParams.binCount = 4;
        bufferParams.binTable[0] = 1000;
        bufferParams.binTable[1] = 1600;
        bufferParams.binTable[2] = 2500;
        bufferParams.binTable[3] = 4000;
        bufferParams.speechLevel = 10.0f;
        bufferParams.stageCount = 16;
        bufferParams.valueCount = 5;
        bufferParams.valueList[0] = 0;
        bufferParams.valueList[1] = 7;
        bufferParams.valueList[2] = 12;
        bufferParams.valueList[3] = -7;
        bufferParams.valueList[4] = -12;
        bufferParams.rowCount = 4;
        bufferParams.rowValues[0] = 3.0f;
        bufferParams.rowValues[1] = 6.0f;
        bufferParams.rowValues[2] = 12.0f;
        bufferParams.rowValues[3] = 20.0f;
        bufferParams.channelCount = 8;
        bufferParams.channelRanges[0] = 1250;
        bufferParams.channelRanges[1] = 2000;
        bufferParams.channelRanges[2] = 3200;
        bufferParams.channelRanges[3] = 4000;
        bufferParams.channelRanges[4] = 2500;
        bufferParams.channelRanges[5] = 4000;
        bufferParams.channelRanges[6] = 6400;
        bufferParams.channelRanges[7] = 8000;
        bufferParams.channelScale = 8;
        bufferParams.focusDepth = 10.0f;
        bufferParams.pathCount = 5;
        bufferParams.pathAngles[0] = 0;
        bufferParams.pathAngles[1] = 7;
        bufferParams.pathAngles[2] = 12;
        bufferParams.pathAngles[3] = -7;
        bufferParams.pathAngles[4] = -12;
        bufferParams.depthCount = 3;
        bufferParams.weights[0] = 255;
        bufferParams.weights[1] = 128;
        bufferParams.weights[2] = 64;
        bufferParams.enabled = true;
        bufferParams.compressEnabled = true;

        BaseSettings.HarmonicConfig colorParams = new BaseSettings.HarmonicConfig();
        colorParams.baseFreq = 256;
        colorParams.harmonicFreq = 128;
        colorParams.step = 32;
        colorParams.pulseFreq = 128;
        colorParams.powerStep = 32;

        BaseSettings config = new ProfileBuilder();
        config.signal = radioParams;
        config.signalEnabled = true;
        config.channel = exposureParams;
        config.extended = true;
        config.band = bufferParams;
        config.main = true;
        config.harmonic = colorParams;
        config.noiseFlag = true;

        ProbeConfig2 probeConfig = config.build(id);
        // Compounding is switched on only when the built graph has the COMPOUND item and it
        // resolves to a visible item. That item must be a CompoundScanItem, or the cast throws
        // ClassCastException.
        ScanItem compoundItem = (ScanItem) probeConfig.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());
        if (compoundItem != null && compoundItem.resolveVisible() != null) {
            ((CompoundScanItem) compoundItem.resolveVisible()).setFlagAndNotify(true);
        }

        FrameProcessor processor = new FrameProcessor();

        ModeTable2 scanModeTable = new ModeTable2();
        // B and BM are registered with 256 as the third argument and 0 as the last, the same 256
        // as colorParams.baseFreq that sizes CProcessor. BC, BP and BD use the 128 radio width and
        // 32.
        scanModeTable.addMode(Setting.ScanMode.MODE_B.toString(), radioParams.height, 256, 0);
        scanModeTable.addMode(Setting.ScanMode.MODE_BM.toString(), radioParams.height, 256, 0);
        scanModeTable.addMode(Setting.ScanMode.MODE_BC.toString(), radioParams.height, radioParams.width, 32);
        scanModeTable.addMode(Setting.ScanMode.MODE_BP.toString(), radioParams.height, radioParams.width, 32);
        scanModeTable.addMode(Setting.ScanMode.MODE_BD.toString(), radioParams.height, radioParams.width, 32);
        processor.imageSource = scanModeTable;

        LinkConfig linkConfig = new LinkConfig();
        linkConfig.lanes = 2;
        linkConfig.channels = 2;
        linkConfig.configure(false, -1);
        // This is set after configure, so the link ends disabled whatever configure chose. The
        // compounder and transformer below are created from this final state.
        linkConfig.enabled = false;

        processor.spectrumSource = CompounderFactory.create(linkConfig);
        processor.colorSource = SignalTransformer.create(linkConfig);
        processor.pwSource = new BlockDataBuffer();
        processor.dopplerOverlay = new SettingsPacketBuilder();
        processor.scanConverter = new AveragingFilter(1);

        MasterCompounder compounderRegistry = new MasterCompounder();
        float[] filter_tap = new float[4];
        for (int i = 0; i < 4; ++i) {
            filter_tap[i] = (float) (770_000.0 / radioParams.gains[i]);
        }

        // BProcessor spans lineCount (128) and CProcessor spans colorParams.baseFreq (256). Both share
        // the same taps.
        MultiBandProcessor BProcessor = new MultiBandProcessor(radioParams.width, radioParams.height, radioParams.startX,
                radioParams.startY, 7.0f, filter_tap, 0.4f);
        MultiBandProcessor CProcessor = new MultiBandProcessor(colorParams.baseFreq, radioParams.height, radioParams.startX,
                radioParams.startY, 7.0f, filter_tap, 0.4f);

        // BProcessor is the fallback for every mode not registered by name. B and BM, whose table
        // rows are 256 wide, go to CProcessor.
        compounderRegistry.registerDefault(BProcessor);
        compounderRegistry.register(CProcessor, Setting.ScanMode.MODE_B.toString());
        compounderRegistry.register(CProcessor, Setting.ScanMode.MODE_BM.toString());

        processor.processor = compounderRegistry;

        // The profile is set last, after the graph changes above, and this config becomes the
        // transmit channel's ProbeConfig2.
        probeConfig.profile = processor;

        return probeConfig;
    }

    /**
     * Ignores channel: offset 0x90 gives 7, 0xA0 gives -7, and every other offset gives 0.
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
