/*
 * Describes a PROBE_WIFI-typed probe along the same path as UsbProbe2. The constructor parses a
 * code and a letter from the name, builds one ProbeNode from a fixed profile, and then builds a
 * device graph that also carries a live switch and the magnetic read switch and calibration nodes.
 * Its profile adds a display table, a noise flag and a BeamSteering node built from the nine
 * steering angles. DataSplitter cuts B and BM frames to 131072 bytes, which equals 256 × 512, the
 * size of the wider processor the MasterCompounder registers for those modes. Each session's data
 * pipe decodes the probe status word with CompoundParamDecoder and maps steering steps with
 * CompoundSteerTable.
 */
package app.probe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class WifiProbe3 extends BaseDevice {

    /**
     * Same parse as UsbProbe2 with a "WLP" prefix: "SL B-7q" gives code "WLP7Q" and letter 'B'. At
     * least two characters must follow the first space.
     */
    WifiProbe3(String name) {

        int start = name.indexOf(" ");
        this.code = ("WLP" + name.substring(start + 3)).toUpperCase();
        this.model = "SL-6P";
        this.letter = name.charAt(start + 1);
        this.name = name;

        String label = BaseDevice.ProbeType.PROBE_WIFI.toString() + "." + this.getSuffix()
                + "." + ChainSlot.TRANS_DEFAULT.toString();
        ProbeNode node = this.makeProbe(label);

        this.probes = new ArrayList<>();
        this.probes.add(node);

        // This is the device-level graph; createSession builds another one through buildChain
        // rather than reusing it.
        this.pipeline = this.buildChain();
    }

    @Override
    public Channel createSession(MessageCodec protocol) {

        UltrasoundDevice pipeline = new UltrasoundDevice(protocol);
        // Fresh chain nodes per session, all attached to the same first probe's config graph.
        NodeGraph settings = this.buildChain();
        ItemRegistry settingsManager = ItemRegistry.forPipeline(settings);
        pipeline.setSettingsManager(settingsManager);

        // Besides the gain function, this pipe gets CompoundParamDecoder as its table source,
        // which turns the probe's status word into compound and steering entries.
        ConfigHolder dataPipe = ProfileFactory.create();
        CompoundSteerTable gainFunc = new CompoundSteerTable();
        dataPipe.gainFunction = gainFunc;
        CompoundParamDecoder tableText = new CompoundParamDecoder();
        dataPipe.tableSource = tableText;

        pipeline.setDataPipe(dataPipe);
        pipeline.device = this;

        return pipeline;
    }

    @Override
    protected MessageCodec createStatus() {
        // Unlike UsbProbe2, the codec is used as built, with nothing attached.
        MessageCodec model = new CodecDefault();
        return model;
    }

    public NodeGraph buildChain() {

        // Needs this.probes set and non-empty, since get(0) below throws on an empty list.
        ScanItem sequence = new BeamformerFrontEnd(false, false, this.probes, 0);

        ChainCollector link = new ChainCollector();
        sequence.addObserver(link);
        link.attach(((ProbeNode) this.probes.get(0)).config,
                ChainSlot.TRANS_DEFAULT.toString());

        // Graph order is channel set, this live switch, the probe sequence, then the magnetic read
        // switch and the calibration request.
        LiveSwitch splitter = new LiveSwitch(true, true, false);
        ChannelSet node = new ChannelSet(
                true,
                false,
                Setting.WifiModule.WIFI_MODUAL_BM23.toString(),
                extractId(this.name)
        );

        // The needle's magnetic sensor (SettingsPacketBuilder.buildMagneticPacket): its read switch, which
        // MainActivity turns on for this model, and the calibration request, whose answer (the frame state's
        // calibrationData) reaches Needle.v through onNotice. Both start off and empty.
        NodeGraph chain = NodeGraph.fromNodes(node, splitter, sequence,
                new ToggleSetting2(true, false, false), new MagneticCalibration(true, false, null));

        return chain;
    }

    ProbeNode makeProbe(String name) {

        ProbeConfig2 probe = this.buildProbeConfig(name + "." + ProbeConfig2.ScanMode.DEFAULT.toString());

        NodeGraph imagingChain = probe.config;

        List configs = new ArrayList<>();
        configs.add(probe);

        boolean singleProbe = false;
        // Same as UsbProbe2.createProbe except that this first flag is false.
        ScanItem sequence = new ChainProcessor(false, false, configs, singleProbe);
        ChainLinker linker = new ChainLinker();
        linker.attach(imagingChain, ProbeConfig2.ScanMode.DEFAULT.toString());
        sequence.addObserver(linker);

        NodeGraph root = NodeGraph.fromNodes(sequence);

        ProbeNode node = new ProbeNode(name, root, probe);

        return node;
    }

    ProbeConfig2 buildProbeConfig(String name) {

        //--------- TRANSMIT PARAMETERS ---------

        BaseSettings.SignalConfig transmit = new BaseSettings.SignalConfig();

        // Pulse rate
        transmit.startX = 100000f;

        // Gain converted from the dB value
        transmit.startY = GainUtil.convert(38.4f);

        // Auto gain setting
        transmit.enabled = true;

        // The same 38.4 also goes through GainUtil.convert for startY above.
        transmit.clockMhz = 38.4f;

        // Number of scan lines
        transmit.width = 128;

        // Number of samples per line
        transmit.height = 512;

        // Transmit frequencies for each focal depth
        transmit.gains[0] = 2.0e7f;
        // Same four frequencies as UsbProbe2, so the f-numbers below come out equal: 0.0385,
        // 0.077, 0.1155 and 0.1925.
        transmit.gains[1] = 1.0e7f;
        transmit.gains[2] = 6.6666665e6f;
        transmit.gains[3] = 4.0e6f;

        // Cycle Count for each focal depth
        transmit.levels[0] = 502;
        transmit.levels[1] = 502;
        transmit.levels[2] = 502;
        transmit.levels[3] = 502;

        // Focal depths
        transmit.scales[0] = 20;
        transmit.scales[1] = 40;
        transmit.scales[2] = 60;
        transmit.scales[3] = 100;

        // Maximum operating frequency of the transmitter
        transmit.rate = 4.0e7f;

        // Each delay is the matching focal depth divided by ten.
        transmit.delays[0] = 2;
        transmit.delays[1] = 4;
        transmit.delays[2] = 6;
        transmit.delays[3] = 10;

        // Lookup table
        transmit.values = new LookupTableBuilder(5).build();

        //--------- FOCUS PARAMETERS ---------

        BaseSettings.ChannelConfig focus = new BaseSettings.ChannelConfig();

        // Focal mode
        focus.mode = 0;

        // Number of near focus depth configurations
        focus.count = 2;

        // Column index 0 of the near focus table
        focus.harmonicOffCurves[0][0] = 6f;
        focus.harmonicOffCurves[1][0] = 9f;
        focus.harmonicOffCurves[2][0] = 12f;
        focus.harmonicOffCurves[3][0] = 15f;

        // Column index 1 of the near focus table
        focus.harmonicOffCurves[0][1] = 15f;
        focus.harmonicOffCurves[1][1] = 20f;
        focus.harmonicOffCurves[2][1] = 25f;
        focus.harmonicOffCurves[3][1] = 30f;

        // Number of far focus depth configurations
        focus.secondaryCount = 2;

        // Column index 0 of the far focus table
        focus.harmonicOnCurves[0][0] = 4f;
        focus.harmonicOnCurves[1][0] = 9f;
        focus.harmonicOnCurves[2][0] = 9f;
        focus.harmonicOnCurves[3][0] = 12f;

        // Column index 1 of the far focus table
        focus.harmonicOnCurves[0][1] = 9f;
        focus.harmonicOnCurves[1][1] = 15f;
        focus.harmonicOnCurves[2][1] = 20f;
        focus.harmonicOnCurves[3][1] = 25f;

        focus.threshold = 7.5f;

        // Gain value for the focus
        focus.ratio = 10f;

        // Steering angle offsets in degrees
        focus.selectMode = 9;
        // selectMode 9 is the number of angles filled here. The BeamSteering node below copies
        // exactly the first selectMode entries, and CompoundParamDecoder maps codes 1 to 8 to
        // entries 1 to 8 of this list.
        focus.selectList[0] = 0;
        focus.selectList[1] = 7;
        focus.selectList[2] = 12;
        focus.selectList[3] = -7;
        focus.selectList[4] = -12;
        focus.selectList[5] = 18;
        focus.selectList[6] = -18;
        focus.selectList[7] = 24;
        focus.selectList[8] = -24;

        //--------- IMAGING PARAMETERS ---------

        BaseSettings.BandConfig imaging = new BaseSettings.BandConfig();

        // Starts at 0 where UsbProbe2 starts at 1; the four points repeat as rowValues below.
        imaging.focusStart = 0;
        imaging.rows = 4;

        imaging.points[0] = 6;
        imaging.points[1] = 12;
        imaging.points[2] = 20;
        imaging.points[3] = 25;

        imaging.offsetA = 10;

        // scaleA and scaleC are both 16; scaleB just after is 512 / 2 = 256.
        imaging.scaleA = 16;

        // Half of the transmit samples
        imaging.scaleB = transmit.height / 2;

        imaging.scaleC = 16;

        imaging.scaleD = 64;

        // Only four bins here, while channelRanges below keeps all eight, with the second four
        // double the first.
        imaging.binCount = 4;

        imaging.binTable[0] = 1250;
        imaging.binTable[1] = 2000;
        imaging.binTable[2] = 3200;
        imaging.binTable[3] = 4000;

        // 40,000,000 / 6,000,000 ≈ 6.667. The numerator equals transmit.rate, and the same value
        // feeds focusDepth below.
        float EncodeRatio = 4.0e7f / 6000000.0f;
        imaging.speechLevel = EncodeRatio;

        imaging.stageCount = 16;

        float depthCm = 5.0f;
        // (int) 5.0f is 5, the count of valueList entries set next; pathCount and pathAngles
        // repeat both.
        imaging.valueCount = (int) depthCm;

        imaging.valueList[0] = 0;
        imaging.valueList[1] = 7;
        imaging.valueList[2] = 12;
        imaging.valueList[3] = -7;
        imaging.valueList[4] = -12;

        // Focus Params
        imaging.rowCount = 4;
        imaging.rowValues[0] = 6;
        imaging.rowValues[1] = 12;
        imaging.rowValues[2] = 20;
        imaging.rowValues[3] = 25;

        // Frequency table: two sets of four
        imaging.channelCount = 8;
        imaging.channelRanges[0] = 1250;
        imaging.channelRanges[1] = 2000;
        imaging.channelRanges[2] = 3200;
        imaging.channelRanges[3] = 4000;
        imaging.channelRanges[4] = 2500;
        imaging.channelRanges[5] = 4000;
        imaging.channelRanges[6] = 6400;
        imaging.channelRanges[7] = 8000;

        imaging.channelScale = 8;
        imaging.focusDepth = EncodeRatio;
        imaging.pathCount = (int) depthCm;

        imaging.pathAngles[0] = 0;
        imaging.pathAngles[1] = 7;
        imaging.pathAngles[2] = 12;
        imaging.pathAngles[3] = -7;
        imaging.pathAngles[4] = -12;

        // depthCount 3 matches the three weights.
        imaging.depthCount = 3;
        imaging.weights[0] = 255;
        imaging.weights[1] = 128;
        imaging.weights[2] = 64;
        imaging.enabled = true;
        imaging.compressEnabled = true;

        //--------- DISPLAY PARAMETERS ---------

        BaseSettings.HarmonicConfig display = new BaseSettings.HarmonicConfig();

        // 256 also becomes the width of processorFull, matching the 256 × 512 = 131072 bytes
        // DataSplitter keeps for B and BM frames.
        display.baseFreq = 256;

        display.harmonicFreq = 128;

        display.step = 32;

        display.pulseFreq = 128;

        display.powerStep = 32;

        //--------- BUILD CONFIGURER ---------
        BaseSettings builder = new ProfileBuilder();
        builder.signal = transmit;
        builder.signalEnabled = true;
        builder.channel = focus;
        builder.extended = true;
        builder.band = imaging;
        builder.main = true;
        // Compared with UsbProbe2's builder, this one also receives the display table and the
        // noise flag.
        builder.harmonic = display;
        builder.noiseFlag = true;

        ProbeConfig2 config = builder.build(name);

        // Set the flag on the compound item
        ScanItem rawItem = (ScanItem) config.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());
        // Skipped when there is no COMPOUND node or no visible item resolves from it; any resolved
        // item must be a CompoundScanItem for the cast.
        if (rawItem != null && rawItem.resolveVisible() != null) {
            ((CompoundScanItem) rawItem.resolveVisible()).setFlagAndNotify(true);
        }

        // Biopsy enhance steers to one of the steering angles above: the B-mode packet sends its index and
        // the probe's status word returns it as the code CompoundParamDecoder reads (code n = selectList[n]).
        // Off until the user or the needle turns it on. Its range and offset/span angles are read nowhere: 0.
        config.config.addNode(new BeamSteering(0f, 0f, Arrays.copyOf(focus.selectList, focus.selectMode), 0f, 0f,
                true, false, false, 0f));

        //--------- ENGINES ---------
        FrameProcessor engines = new FrameProcessor();
        // Splits raw frames by scan mode; see DataSplitter below.
        engines.imageSource = new WifiProbe3.DataSplitter();
        LinkConfig linkConfig = new LinkConfig();
        linkConfig.lanes = 2;
        linkConfig.channels = 2;
        // enabled is set after configure, so false stands whatever configure did.
        linkConfig.configure(false, -1);
        linkConfig.enabled = false;

        engines.spectrumSource = CompounderFactory.create(linkConfig);
        engines.colorSource = SignalTransformer.create(linkConfig);
        engines.pwSource = new BlockDataBuffer();
        // This is the SettingsPacketBuilder that buildChain's magnetic sensor comment refers to.
        engines.dopplerOverlay = new SettingsPacketBuilder();
        engines.scanConverter = new AveragingFilter(1);

        //--------- MASTER COMPOUNDER ---------

        MasterCompounder compounder = new MasterCompounder();

        float[] fnumbers = new float[4];
        for (int i = 0; i < 4; i++) {
            // 770000 / 2.0e7 = 0.0385 for the first depth; the four results go to both processors.
            fnumbers[i] = (float) (770000.0 / transmit.gains[i]);
        }

        // Width 128 and height 512 give 65536, the byte count DataSplitter keeps for modes other
        // than B and BM.
        MultiBandProcessor processor = new MultiBandProcessor(
                transmit.width,
                transmit.height,
                transmit.startX,
                transmit.startY,
                7,
                fnumbers,
                1.0f
        );

        // Same as processor but 256 lines wide, taken from display.baseFreq, with two further
        // arguments, 0.15 and false.
        MultiBandProcessor processorFull = new MultiBandProcessor(
                display.baseFreq,
                transmit.height,
                transmit.startX,
                transmit.startY,
                7,
                fnumbers,
                1.0f,
                0.15f,
                false
        );

        // processor is registered as the default, and the single processorFull instance is
        // registered under both MODE_B and MODE_BM.
        compounder.registerDefault(processor);
        compounder.register(processorFull, Setting.ScanMode.MODE_B.toString());
        compounder.register(processorFull, Setting.ScanMode.MODE_BM.toString());

        engines.processor = compounder;

        //--------- RETURN ---------
        config.profile = engines;

        return config;

    }


    /**
     * names() only defers to ModeTable2; fetchFrame's split depends on how many whole 512-byte
     * blocks the data holds.
     */
    static class DataSplitter extends ModeTable2 {
        @Override
        public String[] names() {
            return super.names();
        }

        @Override
        public Map fetchFrame(byte[] data, String mode) {
            // mode must not be null, since equals is called on it; a size outside the accepted
            // range returns null, not an empty map.
            Map result = new HashMap();
            if (mode.equals(Setting.ScanMode.MODE_B.toString()) || mode.equals(Setting.ScanMode.MODE_BM.toString())) {
                // 257 blocks means 131584 to 132095 bytes: 256 blocks of image, then one block of
                // needle data, with any remainder under 512 bytes ignored.
                if (data.length / 512 != 257) {
                    return null;
                }
                byte[] b_data = new byte[65536 * 2];
                byte[] needle_data = new byte[512];
                System.arraycopy(data, 0, b_data, 0, 65536 * 2);
                System.arraycopy(data, 65536 * 2, needle_data, 0, 512);

                result.put("b_data", b_data);
                // The needle bytes go into a nested miscs map, not at the top level.
                Map miscs = new HashMap();
                miscs.put("needle_data", needle_data);
                result.put("miscs", miscs);
            } else {
                // 160 or 161 blocks means 81920 to 82943 bytes; only the first 81920 are used, as
                // 128 blocks of image followed by 32 blocks of suffix data.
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
     * Each flag key is added only when its bit is set, never as false, while compound_steer_degree
     * is always present.
     */
    static class CompoundParamDecoder implements MapSource {
        @Override
        public Map lookup(int word, int countdown) {
            // Decode the compound flags and steering degree
            boolean compoundEnabled = false;
            boolean biopsyEnable = false;
            float steerDegree = 0f;
            Map result = new HashMap();
            if ((word & 0x80) > 0) {
                compoundEnabled = true;
                result.put("compound_enabled", true);
            }

            if ((word & 0x40) > 0) {
                biopsyEnable = true;
                result.put("biopsy_enhance_enabled", true);
            }

            // The steering code is read only when a flag bit is set. Bits 2 to 5 give a code from
            // 0 to 15; codes 1 to 8 match selectList[n] and every other code leaves 0. For
            // example, word 0xC8 has both flags, and (0xC8 & 0x3C) >> 2 = 2 gives 12 degrees.
            if (compoundEnabled || biopsyEnable) {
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

            result.put("compound_steer_degree", steerDegree);
            return result;
        }
    }

    /**
     * Ignores depthIndex and maps steps spaced 8 above 128: 136 gives -7, 144 gives -12, 152 gives
     * -18, 160 gives 18, 168 gives -24 and 176 gives 24. Any other step, 128 included, gives 0.
     */
    static class CompoundSteerTable implements GainFunction {

        @Override
        public float gainAt(int depthIndex, int temperature) {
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
