/*
 * Sets up a wireless probe device: its identifiers from the display name, one default transducer
 * channel, and the settings graph used by sessions. createSession pairs a fresh graph and registry
 * with a data pipe that uses GainTable. buildProbeSetup fills the signal, channel, band and
 * harmonic configs, builds the probe profile, and attaches a frame processor with per-mode line
 * counts. The constructor must fill probes before buildPipeline runs, because the graph wraps that
 * list and the first probe's config.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

import app.probe.AveragingFilter;
import app.probe.Setting.ImageFeature;
import app.probe.Setting.ScanMode;
import app.probe.Setting.WifiModule;

class WifiProbeDevice extends BaseDevice {

    /**
     * Splits the name at its first space: letter is the character after it, and code is WHP plus
     * everything from three characters after it, upper-cased. For example, "Probe C-7x" gives
     * letter C and code WHP7X. With no space, pos is -1, so letter is the first character and the
     * code uses the name from its third character onward.
     */
    WifiProbeDevice(String name) {
        int pos = name.indexOf(" ");
        this.code = ("WHP" + name.substring(pos+3)).toUpperCase();
        this.model = "SH-2CS";
        this.letter = name.charAt(pos + 1);
        this.name = name;
        // The transducer id joins the USB probe type, getSuffix() and TRANS_DEFAULT with dots.
        ProbeNode transDefaultInfo = createTransducerChannel(ProbeType.PROBE_USB.toString() + "." + getSuffix() + "." + ChainSlot.TRANS_DEFAULT.toString());
        probes = new ArrayList<ProbeNode>();
        probes.add(transDefaultInfo);
        // Runs last because buildPipeline reads both probes and name.
        this.pipeline = buildPipeline();
    }

    /**
     * Each session gets its own pipeline and registry instead of this.pipeline, though its
     * transducer entry is still the shared first element of probes. The data pipe's gainFunction
     * is a GainTable, and the session points back to this device.
     */
    @Override
    public Channel createSession(MessageCodec config) {
        UltrasoundDevice data = new UltrasoundDevice(config);
        NodeGraph pipeline = buildPipeline();
        ItemRegistry settingsManager = ItemRegistry.forPipeline(pipeline);
        data.setSettingsManager(settingsManager);
        GainFunction gainFunction = new GainTable();
        ConfigHolder config2 = UsbResponseFactory.create();
        config2.gainFunction = gainFunction;
        data.setDataPipe(config2);

        data.device = this;

        return data;
    }

    @Override
    protected MessageCodec createStatus() {
        ProbeSession2 config = new ProbeSession2();
        config.attachSocket(new ModeTable());
        return config;
    }


    /**
     * A ControlledSequence over probes, starting at index 0, notifies a ChainCollector that holds
     * the first probe's config under TRANS_DEFAULT. The wifi channel setting is created with the
     * BM23 module and the id extracted from the name. The graph holds the wifi module, serial port
     * and transducer, in that order.
     */
    public NodeGraph buildPipeline() {
        ScanItem presetTransducer = null;
        List<ProbeNode> tmp = probes;
        presetTransducer = new ControlledSequence(false, false, tmp, 0);

        ChainCollector presetTransducer1 = new ChainCollector();
        presetTransducer.addObserver(presetTransducer1);
        presetTransducer1.attach(((ProbeNode) probes.get(0)).config, ChainSlot.TRANS_DEFAULT.toString());


        ToggleSetting serialPort = new ToggleSetting(true, true, false);
        ScanItem wifiModule = new ChannelSet(true, false, WifiModule.WIFI_MODUAL_BM23.toString(), BaseDevice.extractId(name));

        NodeGraph wifiModulePipeline = NodeGraph.fromNodes(wifiModule, serialPort, presetTransducer);
        return wifiModulePipeline;
    }

    /**
     * Wraps one probe setup, keyed by the id plus .DEFAULT, in a ChainProcessor. Its ChainLinker
     * observer is attached to that setup's graph under DEFAULT, and the returned node carries the
     * id, this control graph and the setup.
     */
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
        compoundMode.attach(transducerData, ProbeConfig2.ScanMode.DEFAULT.toString());
        transducerKey.addObserver(compoundMode);
        NodeGraph controlData = NodeGraph.fromNodes(transducerKey);
        ProbeNode result = new ProbeNode(probeChannelId, controlData, config);
        return result;
    }


    /**
     * Fills four config structures, builds the profile through ProfileBuilder, then attaches a
     * frame processor. Several tables repeat values: gains are 40,000,000 divided by 1 to 4, and
     * channelRanges 4 to 7 double entries 0 to 3.
     */
    ProbeConfig2 buildProbeSetup(String channelId) {
        BaseSettings.SignalConfig radio = new BaseSettings.SignalConfig();
        radio.startX = 100000;
        // startY is the converted form of the same 19.2 that is stored as clockMhz.
        radio.startY = GainUtil.convert(19.2f);
        radio.enabled = true;
        radio.clockMhz = 19.2f;
        radio.width = 128;
        radio.height = 512;
        radio.gains[0] = 40000000;
        radio.gains[1] = 20000000;
        radio.gains[2] = 13333333;
        radio.gains[3] = 10000000;
        radio.levels[0] = 502;
        radio.levels[1] = 502;
        radio.levels[2] = 502;
        radio.levels[3] = 502;
        radio.scales[0] = 10;
        radio.scales[1] = 20;
        radio.scales[2] = 30;
        radio.scales[3] = 40;
        radio.rate = 80000000;
        radio.delays[0] = 2;
        radio.delays[1] = 4;
        radio.delays[2] = 6;
        radio.delays[3] = 8;
        radio.values = new LookupTableBuilder(5).build();

        BaseSettings.ChannelConfig exposure = new BaseSettings.ChannelConfig();
        exposure.mode = 0;
        exposure.count = 1;
        exposure.harmonicOffCurves[0][0] = 3;
        exposure.harmonicOffCurves[1][0] = 6;
        exposure.harmonicOffCurves[2][0] = 12;
        exposure.harmonicOffCurves[3][0] = 20;
        exposure.secondaryCount = 1;
        exposure.harmonicOnCurves[0][0] = 3;
        exposure.harmonicOnCurves[1][0] = 6;
        exposure.harmonicOnCurves[2][0] = 12;
        exposure.harmonicOnCurves[3][0] = 20;
        exposure.threshold = 16;
        exposure.ratio = 20;
        exposure.selectMode = 3;
        exposure.selectList[0] = 0;
        exposure.selectList[1] = 7;
        exposure.selectList[2] = -7;

        BaseSettings.BandConfig buffers = new BaseSettings.BandConfig();
        buffers.focusStart = 0;
        buffers.rows = 4;
        buffers.points[0] = 3;
        buffers.points[1] = 6;
        buffers.points[2] = 12;
        buffers.points[3] = 20;
        buffers.offsetA = 10;
        buffers.scaleA = 16;
        // scaleB is half the height: 512 / 2 = 256.
        buffers.scaleB = radio.height / 2;
        buffers.scaleC = 16;
        buffers.scaleD = 64;
        buffers.binCount = 4;
        buffers.binTable[0] = 1000;
        buffers.binTable[1] = 1600;
        buffers.binTable[2] = 2500;
        buffers.binTable[3] = 4000;
        buffers.speechLevel = 10;
        buffers.stageCount = 16;
        buffers.valueCount = 5;
        buffers.valueList[0] = 0;
        buffers.valueList[1] = 7;
        buffers.valueList[2] = 12;
        buffers.valueList[3] = -7;
        buffers.valueList[4] = -12;
        buffers.rowCount = 4;
        buffers.rowValues[0] = 3;
        buffers.rowValues[1] = 6;
        buffers.rowValues[2] = 12;
        buffers.rowValues[3] = 20;
        buffers.channelCount = 8;
        buffers.channelRanges[0] = 1250;
        buffers.channelRanges[1] = 2000;
        buffers.channelRanges[2] = 3200;
        buffers.channelRanges[3] = 4000;
        buffers.channelRanges[4] = 2500;
        buffers.channelRanges[5] = 4000;
        buffers.channelRanges[6] = 6400;
        buffers.channelRanges[7] = 8000;
        buffers.channelScale = 8;
        buffers.focusDepth = 10;
        buffers.pathCount = 5;
        buffers.pathAngles[0] = 0;
        buffers.pathAngles[1] = 7;
        buffers.pathAngles[2] = 12;
        buffers.pathAngles[3] = -7;
        buffers.pathAngles[4] = -12;
        buffers.depthCount = 3;
        buffers.weights[0] = 0xFF;
        buffers.weights[1] = 0x80;
        buffers.weights[2] = 0x40;
        buffers.enabled = true;
        buffers.compressEnabled = true;

        BaseSettings.HarmonicConfig colorData = new BaseSettings.HarmonicConfig();
        colorData.baseFreq = 256;
        colorData.harmonicFreq = 128;
        colorData.step = 32;
        colorData.pulseFreq = 128;
        colorData.powerStep = 32;

        ProfileBuilder builder = new ProfileBuilder();
        builder.signal = radio;
        builder.signalEnabled = true;
        builder.channel = exposure;
        builder.extended = true;
        builder.band = buffers;
        builder.main = true;
        builder.harmonic = colorData;
        builder.noiseFlag = true;
        ProbeConfig2 config2 = builder.build(channelId);

        // If the built graph has a compound node with a visible item, that item's flag is turned
        // on and its observers are notified before the profile is attached.
        ScanItem valueItem = (ScanItem) config2.config.nodesByKey.get(ImageFeature.COMPOUND.toString());
        if (valueItem != null && valueItem.resolveVisible() != null) {
            ((CompoundScanItem) valueItem.resolveVisible()).setFlagAndNotify(true);
        }


        FrameProcessor bmode = new FrameProcessor();

        ModeTable2 modes = new ModeTable2();
        // B and BM use 256 lines, which matches bmp's colorData.baseFreq. The color and Doppler modes
        // use radio.width (128), which matches bcp.
        modes.addMode(ScanMode.MODE_B.toString(), radio.height, 256, 0);
        modes.addMode(ScanMode.MODE_BM.toString(), radio.height, 256, 0);
        modes.addMode(ScanMode.MODE_BC.toString(), radio.height, radio.width, 0x20);
        modes.addMode(ScanMode.MODE_BP.toString(), radio.height, radio.width, 0x20);
        modes.addMode(ScanMode.MODE_BD.toString(), radio.height, radio.width, 0x20);
        bmode.imageSource = modes;
        // The compound and color sources are both created from this one link config, which is
        // configured and then has enabled set to false.
        LinkConfig link = new LinkConfig();
        link.lanes = 2;
        link.channels = 2;
        link.configure(false, -1);
        link.enabled = false;
        bmode.spectrumSource = CompounderFactory.create(link);
        bmode.colorSource = SignalTransformer.create(link);
        bmode.pwSource = new BlockDataBuffer();
        bmode.dopplerOverlay = new EncodedPacketBuilder();
        bmode.scanConverter = new AveragingFilter(1);
        MasterCompounder master = new MasterCompounder();
        float[] array4 = new float[4];
        // array4 holds 770000 divided by each gain: 0.01925, 0.0385, about 0.05775 and 0.077.
        for (int i = 0; i < array4.length; i++) array4[i] = (float) (770000.0 / radio.gains[i]);
        MultiBandProcessor bcp = new MultiBandProcessor(radio.width, radio.height, radio.startX, radio.startY, 7.0f, array4, 0.4f);
        MultiBandProcessor bmp = new MultiBandProcessor(colorData.baseFreq, radio.height, radio.startX, radio.startY, 7.0f, array4, 0.4f);
        // bcp, built with radio.width lines, goes in through registerDefault; bmp, built with 256
        // lines, is registered for B and BM.
        master.registerDefault(bcp);
        master.register(bmp, ScanMode.MODE_B.toString());
        master.register(bmp, ScanMode.MODE_BM.toString());
        bmode.processor = master;
        config2.profile = bmode;
        return config2;

    }

    /**
     * Gain offsets keyed by code only: +7 for 0x81, -7 for 0x83 and 0 otherwise; index is ignored.
     * createSession installs it as the data pipe's gain function.
     */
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

    /**
     * Delegates unchanged to FrameEncoder.buildFrame; buildProbeSetup uses it as the Doppler
     * overlay.
     */
    static class EncodedPacketBuilder extends FrameEncoder {
        @Override
        byte[] buildFrame(UltrasoundDevice data, int index) {
            return super.buildFrame(data, index);
        }
    }

}
