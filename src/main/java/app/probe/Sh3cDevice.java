package app.probe;

import app.probe.AveragingFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * One probe on a USB link. The device graph holds a single probe node whose config uses the
 * DEFAULT amp variant.
 */
class Sh3cDevice extends BaseDevice {

    Sh3cDevice(String usbAddress) {
        // The address needs a character after its first space and at least sp + 3 characters in
        // all, or charAt/substring throws StringIndexOutOfBoundsException. With no space, indexOf
        // gives -1, so the letter comes from index 0 and the name from index 2 on. For "X YZ123",
        // sp is 1, the letter is 'Y' and the name is "WHP123".
        int sp = usbAddress.indexOf(' ');
        name = ("WHP" + usbAddress.substring(sp + 3)).toUpperCase();
        model = "SH-3C";
        letter = (char) usbAddress.charAt(sp + 1);
        address = usbAddress;
        // keyPart() is called only after name, model, letter and address have been assigned.
        ProbeNode node = buildProbeNode(ProbeType.PROBE_USB + "." + keyPart() + "." + ChainSlot.TRANS_DEFAULT);
        // probes must be filled before buildChain(), which reads probes.get(0) and address.
        probes = new ArrayList<ProbeNode>();
        probes.add(node);
        pipeline = buildChain();
    }

    /**
     * Each session gets its graph from a fresh buildChain() call, not from the pipeline field. The
     * top-level nodes are new, but the probe pipelines inside them are the ones held in probes.
     */
    @Override public Channel createSession(MessageCodec codec) {
        UltrasoundDevice session = new UltrasoundDevice(codec);
        session.setSettingsManager(ItemRegistry.forPipeline(buildChain()));
        ConfigHolder pipe = ResponseFactory.create();
        pipe.gainFunction = new TxPowerCurve();
        session.setDataPipe(pipe);
        session.device = this;
        return session;
    }

    @Override protected MessageCodec createCodec() {
        ProbeSession2 sess = new ProbeSession2();
        sess.attachSocket(new Sh3cProfile());
        return sess;
    }

    /**
     * Requires probes to be non-empty. Only the first entry is linked, under the TRANS_DEFAULT
     * role.
     */
    public NodeGraph buildChain() {
        ScanItem session = new ControlledSequence(false, false, probes, 0);
        ChainCollector linker = new ChainCollector();
        session.addObserver(linker);
        ProbeNode p0 = (ProbeNode) probes.get(0);
        linker.add(p0.pipeline, ChainSlot.TRANS_DEFAULT.toString());
        ToggleSetting updater = new ToggleSetting(true, true, false);
        return NodeGraph.fromNodes(new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(), BaseDevice.keyOf(address)), updater, session);
    }

    ProbeNode buildProbeNode(String sessionKey) {
        // The config key is the session key and the DEFAULT amp variant joined by a dot. It must
        // stay in step with the DEFAULT link role used below.
        String configKey = sessionKey + "." + ProbeConfig2.ScanMode.DEFAULT;
        ProbeConfig2.ScanMode.BUILD_IN_PA.toString();
        ProbeConfig2 config = buildConfigNode(configKey);
        NodeGraph configPipeline = config.config;
        List<ProbeConfig2> configs = new ArrayList<ProbeConfig2>();
        configs.add(config);
        ScanItem session = new ChainProcessor(true, false, configs, false);
        ChainLinker linker = new ChainLinker();
        String labelA = ProbeConfig2.ScanMode.DEFAULT.toString();
        linker.link(configPipeline, labelA);
        session.addObserver(linker);
        NodeGraph pipeline = NodeGraph.fromNodes(session);
        return new ProbeNode(sessionKey, pipeline, config);
    }

    /**
     * Builds the single imaging config for this probe, then attaches the frame profile and
     * per-mode processors to it.
     */
    ProbeConfig2 buildConfigNode(String configKey) {
        ImageConfig.RadioParams radio = new ImageConfig.RadioParams();
        radio.pulseRate = 100000;
        radio.sampleRate = GainUtil.rateFor(19.2f);
        radio.enabled = true;
        radio.clockMhz = 19.2f;
        radio.height = 192;
        radio.width = 512;
        radio.focusRates[0] = 50000000f;
        radio.focusRates[1] = 33333334f;
        radio.focusRates[2] = 20000000f;
        radio.focusRates[3] = 16666667f;
        radio.pulseCounts[0] = 502;
        radio.pulseCounts[1] = 502;
        radio.pulseCounts[2] = 502;
        radio.pulseCounts[3] = 502;
        radio.depths[0] = 7.88f;
        radio.depths[1] = 11.80f;
        radio.depths[2] = 19.70f;
        radio.depths[3] = 23.64f;
        radio.limit = 100000000;
        radio.divisors[0] = 2;
        radio.divisors[1] = 3;
        radio.divisors[2] = 5;
        radio.divisors[3] = 6;
        radio.lookup = new LookupTableBuilder(5).build();
        ImageConfig.ExposureSettings exposure = new ImageConfig.ExposureSettings();
        exposure.mode = 0;
        exposure.steps = 1;
        exposure.exposureTable[0][0] = 4.0f;
        exposure.exposureTable[1][0] = 6.0f;
        exposure.exposureTable[2][0] = 9.0f;
        exposure.exposureTable[3][0] = 15.0f;
        exposure.levels = 1;
        exposure.limitTable[0][0] = 4.0f;
        exposure.limitTable[1][0] = 6.0f;
        exposure.limitTable[2][0] = 9.0f;
        exposure.limitTable[3][0] = 15.0f;
        exposure.minExposure = 18.00f;
        exposure.maxExposure = 22.00f;
        exposure.exposureCount = 3;
        exposure.exposureOffsets[0] = 0;
        exposure.exposureOffsets[1] = 7;
        exposure.exposureOffsets[2] = -7;
        ImageConfig.BufferParams buffer = new ImageConfig.BufferParams();
        buffer.baseIndex = 0;
        buffer.bandCount = 4;
        buffer.bandOffsets[0] = 4.0f;
        buffer.bandOffsets[1] = 6.0f;
        buffer.bandOffsets[2] = 12.0f;
        buffer.bandOffsets[3] = 18.0f;
        buffer.tapCount = 10;
        buffer.sampleBits = 16;
        // Derived from the radio width, so 512 / 2 gives 256.
        buffer.lineWidth = radio.width / 2;
        buffer.bitDepth = 16;
        buffer.outputLevels = 64;
        buffer.stages = 4;
        buffer.centerFreqs[0] = 1000;
        buffer.centerFreqs[1] = 1600;
        buffer.centerFreqs[2] = 2500;
        buffer.centerFreqs[3] = 4000;
        buffer.rangeDb = 16.60f;
        buffer.slots = 4;
        buffer.attenuations[0] = 16.60f;
        buffer.attenuations[1] = 14.20f;
        buffer.attenuations[2] = 14.20f;
        buffer.attenuations[3] = 14.20f;
        buffer.windowSize = 16;
        buffer.kernelSize = 5;
        buffer.phaseOffsets[0] = 0;
        buffer.phaseOffsets[1] = 7;
        buffer.phaseOffsets[2] = 12;
        buffer.phaseOffsets[3] = -7;
        buffer.phaseOffsets[4] = -12;
        buffer.phaseCount = 4;
        buffer.thresholds[0] = 4.0f;
        buffer.thresholds[1] = 6.0f;
        buffer.thresholds[2] = 12.0f;
        buffer.thresholds[3] = 18.0f;
        buffer.filterOrder = 8;
        buffer.frequencies[0] = 1600;
        buffer.frequencies[1] = 2500;
        buffer.frequencies[2] = 3200;
        buffer.frequencies[3] = 4000;
        buffer.frequencies[4] = 3200;
        buffer.frequencies[5] = 5000;
        buffer.frequencies[6] = 6400;
        buffer.frequencies[7] = 8000;
        buffer.ringSize = 8;
        buffer.maxGain = 16.60f;
        buffer.shift = 4;
        buffer.weights[0] = 16.60f;
        buffer.weights[1] = 14.20f;
        buffer.weights[2] = 14.20f;
        buffer.weights[3] = 14.20f;
        buffer.stepCount = 5;
        buffer.stepOffsets[0] = 0;
        buffer.stepOffsets[1] = 7;
        buffer.stepOffsets[2] = 12;
        buffer.stepOffsets[3] = -7;
        buffer.stepOffsets[4] = -12;
        buffer.mixCount = 3;
        buffer.masks[0] = 255;
        buffer.masks[1] = 128;
        buffer.masks[2] = 64;
        buffer.useAveraging = true;
        buffer.useSmoothing = true;
        ImageConfig.ColorSettings colors = new ImageConfig.ColorSettings();
        colors.bWidth = 384;
        colors.colorWidth = 192;
        colors.colorStep = 32;
        colors.powerWidth = 192;
        colors.powerStep = 32;
        ProfileBuilder builder = new ProfileBuilder();
        builder.radio = radio;
        builder.radioEnabled = true;
        builder.exposure = exposure;
        builder.exposureEnabled = true;
        builder.buffer = buffer;
        builder.bufferEnabled = true;
        builder.colors = colors;
        builder.colorsEnabled = true;
        ProbeConfig2 config = builder.buildNamed(configKey);
        // If the compound node is missing, or resolves to nothing visible, the flag is silently
        // left unset. A visible node that is not a CompoundScanItem throws ClassCastException.
        ScanItem compound = (ScanItem) config.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());
        if (compound != null && compound.resolveVisible() != null)
            ((CompoundScanItem) compound.resolveVisible()).setFlagAndNotify(true);
        FrameProcessor profile = new FrameBuilder2();
        ModeTable2 table = new ModeTable2();
        // B and BM use bWidth (384) with 0 as the last argument. BC and BP use colorWidth (192)
        // and BD uses powerWidth (192), each with 32.
        table.add(Setting.ScanMode.MODE_B.toString(), radio.width, colors.bWidth, 0);
        table.add(Setting.ScanMode.MODE_BM.toString(), radio.width, colors.bWidth, 0);
        table.add(Setting.ScanMode.MODE_BC.toString(), radio.width, colors.colorWidth, 32);
        table.add(Setting.ScanMode.MODE_BP.toString(), radio.width, colors.colorWidth, 32);
        table.add(Setting.ScanMode.MODE_BD.toString(), radio.width, colors.powerWidth, 32);
        profile.imageSource = table;
        LinkConfig link = new LinkConfig();
        link.ports = 2;
        link.lanes = 2;
        // active is assigned after configure(), so it ends up false whatever configure() left
        // there.
        link.configure(false, -1);
        link.active = false;
        profile.spectrumSource = CompounderFactory.create(link);
        profile.colorSource = SignalTransformer.create(link);
        profile.pwSource = new BlockDataBuffer();
        profile.dopplerOverlay = new PayloadDecoder();
        profile.scanConverter = new AveragingFilter(1);
        MasterCompounder processor = new MasterCompounder();
        // One delay per focus rate. For example, 770000 / 50000000 is 0.0154, and 770000 /
        // 16666667 is about 0.0462.
        float[] delays = new float[4];
        for (int i = 0; i < 4; i++)
            delays[i] = (float) (770000.0 / radio.focusRates[i]);
        // bProc is sized from radio.height (192) and bmProc from colors.bWidth (384). bmProc
        // handles B and BM, and bProc is the default for every other mode.
        MultiBandProcessor bProc = new MultiBandProcessor(radio.height, radio.width, radio.pulseRate, radio.sampleRate, 7.0f, delays, 0.7f);
        MultiBandProcessor bmProc = new MultiBandProcessor(colors.bWidth, radio.width, radio.pulseRate, radio.sampleRate, 7.0f, delays, 0.7f);
        processor.registerDefault(bProc);
        processor.register(bmProc, Setting.ScanMode.MODE_B.toString());
        processor.register(bmProc, Setting.ScanMode.MODE_BM.toString());
        profile.processor = processor;
        config.profile = profile;
        return config;
    }

    // Gain level 1 maps to +7, level 3 to -7, any other level to 0.
    static class TxPowerCurve implements GainFunction {
        /**
         * The mode argument is ignored; only the gain level picks the offset.
         */
        @Override public float gainAt(int mode, int gain) {
            return gain == 1 ? 7.0f :
                   gain == 3 ? -7.0f :
                   0.0f;
        }
    }

    /**
     * buildFrame only delegates, so frames match those of FrameEncoder.
     */
    static class PayloadDecoder extends FrameEncoder {
        @Override
        byte[] buildFrame(UltrasoundDevice session, int cmdId) {
            return super.buildFrame(session, cmdId);
        }
    }
}
