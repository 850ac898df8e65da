package app.probe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Device built from a display name; constructs one probe node and a settings chain that reads it.
 */
class WifiProbe3 extends BaseDevice {

    WifiProbe3(String name) {

        // The id takes the text from two characters after the first space, and the letter is the
        // character right after it. For example, "X AB12" gives "WLP12" and 'A'. With no space,
        // start is -1, so the id starts at index 2 and the letter is the first character. A name
        // that is too short throws StringIndexOutOfBoundsException.
        int start = name.indexOf(" ");
        this.id = ("WLP" + name.substring(start + 3)).toUpperCase();
        this.model = "SL-6P";
        this.letter = name.charAt(start + 1);
        this.name = name;

        // The label has the form type.label.kind, and makeProbe adds a scan-mode suffix to it.
        String label = BaseDevice.ProbeType.PROBE_WIFI.toString() + "." + this.getLabel()
                + "." + ChainSlot.TRANS_DEFAULT.toString();
        ProbeNode node = this.makeProbe(label);

        // probes must be filled before buildChain, because buildChain reads probes.get(0).
        this.probes = new ArrayList<>();
        this.probes.add(node);

        this.chain = this.buildChain();
    }

    @Override
    public Channel createChain(MessageCodec protocol) {

        // Every call builds a new settings graph instead of reusing this.chain, so each pipeline
        // gets its own nodes.
        UltrasoundDevice pipeline = new UltrasoundDevice(protocol);
        NodeGraph settings = this.buildChain();
        ItemRegistry settingsManager = ItemRegistry.forPipeline(settings);
        pipeline.setSettingsManager(settingsManager);

        ConfigHolder dataPipe = ProfileFactory.create();
        CompoundSteerTable gainFunc = new CompoundSteerTable();
        dataPipe.gainFunction = gainFunc;
        CompoundParamDecoder tableText = new CompoundParamDecoder();
        dataPipe.tableSource = tableText;

        pipeline.setDataPipe(dataPipe);
        pipeline.owner = this;

        return pipeline;
    }

    @Override
    protected MessageCodec createModel() {
        MessageCodec model = new CodecDefault();
        return model;
    }

    /**
     * Builds the settings graph. It needs at least one ProbeNode in probes, or get(0) throws.
     */
    public NodeGraph buildChain() {

        ScanItem sequence = new BeamformerFrontEnd(false, false, this.probes, 0);

        ChainCollector link = new ChainCollector();
        sequence.addObserver(link);
        link.register(((ProbeNode) this.probes.get(0)).config,
                ChainSlot.TRANS_DEFAULT.toString());

        LiveSwitch splitter = new LiveSwitch(true, true, false);
        ChannelSet node = new ChannelSet(
                true,
                false,
                Setting.WifiModule.WIFI_MODUAL_BM23.toString(),
                deviceCode(this.name)
        );

        NodeGraph chain = NodeGraph.fromNodes(node, splitter, sequence);

        return chain;
    }

    ProbeNode makeProbe(String name) {

        ProbeConfig2 probe = this.buildProbeConfig(name + "." + ProbeConfig2.ScanMode.DEFAULT.toString());

        NodeGraph imagingChain = probe.config;

        List configs = new ArrayList<>();
        configs.add(probe);

        boolean singleProbe = false;
        ScanItem sequence = new ChainProcessor(false, false, configs, singleProbe);
        ChainLinker linker = new ChainLinker();
        linker.link(imagingChain, ProbeConfig2.ScanMode.DEFAULT.toString());
        sequence.addObserver(linker);

        NodeGraph root = NodeGraph.fromNodes(sequence);

        ProbeNode node = new ProbeNode(name, root, probe);

        return node;
    }

    ProbeConfig2 buildProbeConfig(String name) {

        //--------- TRANSMIT PARAMETERS ---------

        ProbeConfigBuilder.TransmitParams transmit = new ProbeConfigBuilder.TransmitParams();

        // Pulse rate
        transmit.pulseRate = 100000f;

        // Gain converted from the dB value
        transmit.gain = GainUtil.convert(38.4f);

        // Auto gain setting
        transmit.autoGain = true;

        transmit.frequency = 38.4f;

        // Number of scan lines
        transmit.lines = 128;

        // Number of samples per line
        transmit.samples = 512;

        // Transmit frequencies for each focal depth
        transmit.frequencies[0] = 2.0e7f;
        // The frequencies step down as 2e7 divided by 1, 2, 3 and 5; 6.6666665e6 is the float
        // value of 2e7/3.
        transmit.frequencies[1] = 1.0e7f;
        transmit.frequencies[2] = 6.6666665e6f;
        transmit.frequencies[3] = 4.0e6f;

        // Cycle Count for each focal depth
        transmit.cycles[0] = 502;
        transmit.cycles[1] = 502;
        transmit.cycles[2] = 502;
        transmit.cycles[3] = 502;

        // Focal depths
        transmit.depths[0] = 20;
        transmit.depths[1] = 40;
        transmit.depths[2] = 60;
        transmit.depths[3] = 100;

        // Maximum operating frequency of the transmitter
        transmit.maxFrequency = 4.0e7f;

        transmit.steerCodes[0] = 2;
        transmit.steerCodes[1] = 4;
        transmit.steerCodes[2] = 6;
        transmit.steerCodes[3] = 8;

        // Lookup table
        transmit.lookup = new LookupTableBuilder(5).build();

        //--------- FOCUS PARAMETERS ---------

        ProbeConfigBuilder.FocusParams focus = new ProbeConfigBuilder.FocusParams();

        // Focal mode
        focus.mode = 0;

        // Number of near focus depth configurations
        focus.count = 2;

        // Column index 0 of the near focus table
        focus.nearTable[0][0] = 6f;
        focus.nearTable[1][0] = 9f;
        focus.nearTable[2][0] = 12f;
        focus.nearTable[3][0] = 15f;

        // Column index 1 of the near focus table
        focus.nearTable[0][1] = 15f;
        focus.nearTable[1][1] = 20f;
        focus.nearTable[2][1] = 25f;
        focus.nearTable[3][1] = 30f;

        // Number of far focus depth configurations
        focus.farCount = 2;

        // Column index 0 of the far focus table
        focus.farTable[0][0] = 4f;
        focus.farTable[1][0] = 9f;
        focus.farTable[2][0] = 9f;
        focus.farTable[3][0] = 12f;

        // Column index 1 of the far focus table
        focus.farTable[0][1] = 9f;
        focus.farTable[1][1] = 15f;
        focus.farTable[2][1] = 20f;
        focus.farTable[3][1] = 25f;

        focus.depthLimit = 7.5f;

        // Gain value for the focus
        focus.gain = 10f;

        // Steering angle offsets in degrees
        focus.stepCount = 9;
        focus.steerOffsets[0] = 0;
        focus.steerOffsets[1] = 7;
        focus.steerOffsets[2] = 12;
        focus.steerOffsets[3] = -7;
        focus.steerOffsets[4] = -12;
        focus.steerOffsets[5] = 18;
        focus.steerOffsets[6] = -18;
        focus.steerOffsets[7] = 24;
        focus.steerOffsets[8] = -24;

        //--------- IMAGING PARAMETERS ---------

        ProbeConfigBuilder.ImagingParams imaging = new ProbeConfigBuilder.ImagingParams();

        imaging.first = 0;
        imaging.last = 4;

        imaging.weights[0] = 6;
        imaging.weights[1] = 12;
        imaging.weights[2] = 20;
        imaging.weights[3] = 25;

        imaging.rows = 10;

        imaging.columns = 16;

        // Half of the transmit samples
        imaging.halfSamples = transmit.samples / 2;

        imaging.stride = 16;

        imaging.blockSize = 64;

        imaging.passes = 4;

        imaging.freqs[0] = 1250;
        imaging.freqs[1] = 2000;
        imaging.freqs[2] = 3200;
        imaging.freqs[3] = 4000;

        // 4e7 / 6e6 is about 6.6667. The same value is reused for ratio2 below.
        float EncodeRatio = 4.0e7f / 6000000.0f;
        imaging.ratio = EncodeRatio;

        imaging.taps = 16;

        float depthCm = 5.0f;
        // (int) 5.0f is 5. The cast drops any fraction if depthCm changes.
        imaging.depth = (int) depthCm;

        imaging.steerOffsets[0] = 0;
        imaging.steerOffsets[1] = 7;
        imaging.steerOffsets[2] = 12;
        imaging.steerOffsets[3] = -7;
        imaging.steerOffsets[4] = -12;

        // Focus Params
        imaging.count = 4;
        imaging.levels[0] = 6;
        imaging.levels[1] = 12;
        imaging.levels[2] = 20;
        imaging.levels[3] = 25;

        // Frequency table: two sets of four
        imaging.rate = 8;
        imaging.freqTable[0] = 1250;
        imaging.freqTable[1] = 2000;
        imaging.freqTable[2] = 3200;
        imaging.freqTable[3] = 4000;
        imaging.freqTable[4] = 2500;
        imaging.freqTable[5] = 4000;
        imaging.freqTable[6] = 6400;
        imaging.freqTable[7] = 8000;

        imaging.channels = 8;
        imaging.ratio2 = EncodeRatio;
        imaging.depth2 = (int) depthCm;

        imaging.offsets2[0] = 0;
        imaging.offsets2[1] = 7;
        imaging.offsets2[2] = 12;
        imaging.offsets2[3] = -7;
        imaging.offsets2[4] = -12;

        imaging.group = 3;
        imaging.codes[0] = 255;
        imaging.codes[1] = 128;
        imaging.codes[2] = 64;
        imaging.smooth = true;
        imaging.invert = true;

        //--------- DISPLAY PARAMETERS ---------

        ProbeConfigBuilder.DisplayParams display = new ProbeConfigBuilder.DisplayParams();

        display.width = 256;

        display.height = 128;

        display.offset = 32;

        display.depth = 128;

        display.margin = 32;

        //--------- BUILD CONFIGURER ---------
        ProbeConfigBuilder builder = new ProbeConfigBuilder();
        builder.transmit = transmit;
        builder.transmitSet = true;
        builder.focus = focus;
        builder.focusSet = true;
        builder.imaging = imaging;
        builder.imagingSet = true;
        builder.display = display;
        builder.displaySet = true;

        // Every section is assigned and flagged as set before build reads them.
        ProbeConfig2 config = builder.build(name);

        // Set the flag on the compound item
        ScanItem rawItem = (ScanItem) config.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());
        if (rawItem != null && rawItem.resolveVisible() != null) {
            ((CompoundScanItem) rawItem.resolveVisible()).setFlagAndNotify(true);
        }

        //--------- ENGINES ---------
        FrameProcessor engines = new FrameProcessor();
        engines.imageSource = new WifiProbe3.DataSplitter();
        LinkConfig linkConfig = new LinkConfig();
        linkConfig.rxChannels = 2;
        linkConfig.txChannels = 2;
        linkConfig.configure(false, -1);
        // This is assigned after configure, so it ends false whatever configure left.
        linkConfig.enabled = false;

        engines.spectrumSource = CompounderFactory.create(linkConfig);
        engines.colorSource = SignalTransformer.create(linkConfig);
        engines.pwSource = new BlockDataBuffer();
        engines.dopplerOverlay = new SettingsPacketBuilder();
        engines.scanConverter = new Buffers.AveragingFilter(1);

        //--------- MASTER COMPOUNDER ---------

        MasterCompounder compounder = new MasterCompounder();

        // f-numbers are 770000 / frequency, computed in double and then cast: 0.0385, 0.077, about
        // 0.1155, and 0.1925.
        float[] fnumbers = new float[4];
        for (int i = 0; i < 4; i++) {
            fnumbers[i] = (float) (770000.0 / transmit.frequencies[i]);
        }

        // The default processor is sized by the 128 transmit lines. processorFull uses the
        // 256-wide display instead.
        MultiBandProcessor processor = new MultiBandProcessor(
                transmit.lines,
                transmit.samples,
                transmit.pulseRate,
                transmit.gain,
                7,
                fnumbers,
                1.0f
        );

        MultiBandProcessor processorFull = new MultiBandProcessor(
                display.width,
                transmit.samples,
                transmit.pulseRate,
                transmit.gain,
                7,
                fnumbers,
                1.0f,
                0.15f,
                false
        );

        // MODE_B and MODE_BM share one processorFull instance. Every other mode falls back to the
        // default.
        compounder.registerDefault(processor);
        compounder.register(processorFull, Setting.ScanMode.MODE_B.toString());
        compounder.register(processorFull, Setting.ScanMode.MODE_BM.toString());

        engines.processor = compounder;

        //--------- RETURN ---------
        config.profile = engines;

        return config;

    }


    static class DataSplitter extends ModeTable2 {
        @Override
        public String[] names() {
            return super.names();
        }

        /**
         * Splits a raw frame by mode. It returns null when the 512-byte block count is wrong; a
         * null mode or data throws NullPointerException.
         */
        @Override
        public Map split(byte[] data, String mode) {
            Map result = new HashMap();
            if (mode.equals(Setting.ScanMode.MODE_B.toString()) || mode.equals(Setting.ScanMode.MODE_BM.toString())) {
                // 257 blocks means a length of 131584 to 132095 bytes. The first 131072 are image
                // data and the next 512 are needle data; any tail beyond that is dropped.
                if (data.length / 512 != 257) {
                    return null;
                }
                byte[] b_data = new byte[65536 * 2];
                byte[] needle_data = new byte[512];
                System.arraycopy(data, 0, b_data, 0, 65536 * 2);
                System.arraycopy(data, 65536 * 2, needle_data, 0, 512);

                result.put("b_data", b_data);
                Map miscs = new HashMap();
                miscs.put("needle_data", needle_data);
                result.put("miscs", miscs);
            } else {
                // 160 or 161 blocks means a length of 81920 to 82943 bytes. The split uses only
                // the first 81920 (65536 + 16384).
                if (data.length / 512 != 160 && data.length / 512 != 161) {
                    return null;
                }
                byte[] b_data = new byte[65536];
                byte[] suffix_data = new byte[16384];
                System.arraycopy(data, 0, b_data, 0, 65536);
                System.arraycopy(data, 65536, suffix_data, 0, 16384);
                result.put("b_data", b_data);
                result.put("suffix_data", suffix_data);
            }
            return result;
        }
    }

    /**
     * Decodes a status word. Bit 0x80 marks compound and bit 0x40 marks biopsy, and bits 2 to 5
     * choose the steering angle.
     */
    static class CompoundParamDecoder implements MapSource {
        @Override
        public Map lookup(int word, int countdown) {
            // Decode the compound flags and steering degree
            boolean compoundEnabled = false;
            boolean biopsyEnable = false;
            float steerDegree = 0f;
            Map result = new HashMap();
            // The flag keys are added only when set, never as false. Callers must treat a missing
            // key as off.
            if ((word & 0x80) > 0) {
                compoundEnabled = true;
                result.put("compound_enabled", true);
            }

            if ((word & 0x40) > 0) {
                biopsyEnable = true;
                result.put("biopsy_enhance_enabled", true);
            }

            if (compoundEnabled || biopsyEnable) {
                // For example, 0x84 gives compound on with setting 1, so 7 degrees. Settings 0 and
                // 9 to 15 leave 0.
                int setting = (word & 0x3c) >> 2;
                switch (setting) {
                    case 1:
                        steerDegree = 7f;
                        break;
                    case 2:
                        steerDegree = 12f;
                        break;
                    case 5:
                        steerDegree = 18f;
                        break;
                    case 7:
                        steerDegree = 24f;
                        break;
                    case 3:
                        steerDegree = -7f;
                        break;
                    case 4:
                        steerDegree = -12f;
                        break;
                    case 6:
                        steerDegree = -18f;
                        break;
                    case 8:
                        steerDegree = -24f;
                        break;
                }
            }

            // The steer degree is always present. It is 0 when neither flag is set.
            result.put("compound_steer_degree", steerDegree);
            return result;
        }
    }

    static class CompoundSteerTable implements GainFunction {

        @Override
        public float gainAt(int depthIndex, int temperature) {
            // The second argument is compared against 128 plus multiples of 8. Any other value
            // returns 0.
            if (temperature == 128) return 0; // No steer
            if (temperature == 128 + 8) return -7f;
            if (temperature == 128 + 8 * 2) return -12f;
            if (temperature == 128 + 8) return 7f;
            if (temperature == 128 + 8 * 2) return 12f;
            if (temperature == 128 + 8 * 3) return -18f;
            if (temperature == 128 + 8 * 4) return 18f;
            if (temperature == 128 + 8 * 5) return -24f;
            if (temperature == 128 + 8 * 6) return 24f;
            return 0; // No Steer
        }
    }
}
