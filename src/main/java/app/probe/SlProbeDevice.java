/*
 * Sets up a probe device from its name: one transmit channel, and a node graph around it that ends
 * with two needle-sensor nodes. buildTransmitConfig fills the signal, channel, band and harmonic
 * groups, builds a ProbeConfig2, and adds a BeamSteering node holding the nine steering offsets.
 * It then attaches a FrameProcessor whose image source is SegmentReader, which checks a raw
 * frame's size for its mode and splits it into named buffers. Each session gets SlGainTable and
 * SteerParamParser, which decodes a status key into compound and biopsy flags and a steering
 * angle.
 */
package app.probe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SlProbeDevice extends BaseDevice {
    SlProbeDevice(String devName) {
        // The code is everything from three past the first space, uppercased after "WLP", and the
        // letter is the character after the space. For "dev x-ab1" this gives "WLPAB1" and 'x'.
        // With no space, the code starts at index 2 and the letter is the first character.
        int dn = devName.indexOf(' ');
        code = ("WLP" + devName.substring(dn + 3)).toUpperCase();
        model = "SL-5P";
        letter = devName.charAt(dn + 1);
        name = devName;

        ProbeNode transmitChannel = buildTransmitChannel(ProbeType.PROBE_WIFI.toString() + "." + getSuffix() + "." + ChainSlot.TRANS_DEFAULT.toString());
        // probes must be filled before buildProbeConfig, which reads its first element and throws
        // IndexOutOfBoundsException on an empty list.
        probes = new ArrayList<>();
        probes.add(transmitChannel);
        this.pipeline = buildProbeConfig();
    }

    @Override
    public Channel createSession(MessageCodec model) {
        UltrasoundDevice device = new UltrasoundDevice(model);

        // A new graph per session, over the shared probes list.
        ItemRegistry manager = ItemRegistry.forPipeline(buildProbeConfig());
        device.setSettingsManager(manager);

        ConfigHolder proc = ProfileFactory.create();
        proc.gainFunction = new SlGainTable();
        // Besides the gain table, the profile gets SteerParamParser as its table source, so status
        // keys come back as steering flags and an angle.
        proc.tableSource = new SteerParamParser();
        device.setDataPipe(proc);

        device.device = this;

        return device;
    }

    @Override
    protected MessageCodec createStatus() {
        return new CodecDefault();
    }

    public NodeGraph buildProbeConfig() {
        BeamformerFrontEnd beamformChannel = new BeamformerFrontEnd(false, false, probes, 0);

        ChainCollector collector = new ChainCollector();
        beamformChannel.addObserver(collector);
        // Attaches to the first probe's config, so probes must not be empty here.
        collector.attach(probes.get(0).config, ChainSlot.TRANS_DEFAULT.toString());

        LiveSwitch probeSwitch = new LiveSwitch(true, true, false);

        // Node order is the channel set keyed by the id taken from the name, the live switch, the
        // front end, then the two needle nodes.
        return NodeGraph.fromNodes(
                new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(), BaseDevice.extractId(name)),
                probeSwitch,
                beamformChannel,
                // The needle's magnetic sensor (SettingsPacketBuilder.buildMagneticPacket): the read switch
                // MainActivity turns on for SL-5P and the calibration request (answer: calibrationData ->
                // onNotice -> Needle.v), both off and empty at first.
                new ToggleSetting2(true, false, false),
                new MagneticCalibration(true, false, null)
        );
    }

    /**
     * Wraps one transmit config in a one-node graph: the linker is attached to the config's graph
     * under the DEFAULT key and observes the ChainProcessor. The returned ProbeNode keeps the id,
     * that graph and the config.
     */
    ProbeNode buildTransmitChannel(String id) {
        ProbeConfig2 transmitConfig = buildTransmitConfig(id + '.' + ProbeConfig2.ScanMode.DEFAULT.toString());
        NodeGraph pipeline = transmitConfig.config;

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
        // startY is GainUtil.convert of 38.4, the same value set as clockMhz below.
        radioParams.startY = GainUtil.convert(38.4f);
        radioParams.enabled = true;
        radioParams.clockMhz = 38.4f;
        radioParams.width = 128;
        radioParams.height = 512;

        // The filter taps below are 770000 divided by these gains: 0.0385, 0.077, 0.1155 and
        // 0.1925.
        radioParams.gains[0] = 2000_0000;
        radioParams.gains[1] = 1000_0000;
        radioParams.gains[2] = 666_6666.5f;
        radioParams.gains[3] = 400_0000;

        radioParams.levels[0] = 502;
        radioParams.levels[1] = 502;
        radioParams.levels[2] = 502;
        radioParams.levels[3] = 502;

        radioParams.scales[0] = 20.0f;
        radioParams.scales[1] = 40.0f;
        radioParams.scales[2] = 60.0f;
        radioParams.scales[3] = 100.0f;

        radioParams.rate = 4000_0000;
        radioParams.delays[0] = 2;
        radioParams.delays[1] = 4;
        radioParams.delays[2] = 6;
        radioParams.delays[3] = 10;

        radioParams.values = new LookupTableBuilder(5).build();

        BaseSettings.ChannelConfig exposureParams = new BaseSettings.ChannelConfig();
        exposureParams.mode = 0;
        // count and secondaryCount are 2, matching the two columns filled in each curve row.
        exposureParams.count = 2;
        exposureParams.harmonicOffCurves[0][0] = 6.0f;
        exposureParams.harmonicOffCurves[0][1] = 15.0f;
        exposureParams.harmonicOffCurves[1][0] = 9.0f;
        exposureParams.harmonicOffCurves[1][1] = 20.0f;
        exposureParams.harmonicOffCurves[2][0] = 12.0f;
        exposureParams.harmonicOffCurves[2][1] = 25.0f;
        exposureParams.harmonicOffCurves[3][0] = 15.0f;
        exposureParams.harmonicOffCurves[3][1] = 30.0f;
        exposureParams.secondaryCount = 2;

        exposureParams.harmonicOnCurves[0][0] = 4.0f;
        exposureParams.harmonicOnCurves[0][1] = 9.0f;
        exposureParams.harmonicOnCurves[1][0] = 9.0f;
        exposureParams.harmonicOnCurves[1][1] = 15.0f;
        exposureParams.harmonicOnCurves[2][0] = 9.0f;
        exposureParams.harmonicOnCurves[2][1] = 20.0f;
        exposureParams.harmonicOnCurves[3][0] = 12.0f;
        exposureParams.harmonicOnCurves[3][1] = 25.0f;

        exposureParams.threshold = 7.5f;
        exposureParams.ratio = 10.0f;
        // selectMode 9 is the number of selectList entries filled below and the length the
        // BeamSteering node copies with Arrays.copyOf, so the two must stay in step.
        exposureParams.selectMode = 9;
        exposureParams.selectList[0] = 0;
        exposureParams.selectList[1] = 7;
        exposureParams.selectList[2] = 12;
        exposureParams.selectList[3] = -7;
        exposureParams.selectList[4] = -12;
        exposureParams.selectList[5] = 18;
        exposureParams.selectList[6] = -18;
        exposureParams.selectList[7] = 24;
        exposureParams.selectList[8] = -24;

        BaseSettings.BandConfig bufferParams = new BaseSettings.BandConfig();
        bufferParams.focusStart = 0;
        bufferParams.rows = 4;
        bufferParams.points[0] = 6.0f;
        bufferParams.points[1] = 12.0f;
        bufferParams.points[2] = 20.0f;
        bufferParams.points[3] = 25.0f;
        bufferParams.offsetA = 10;
        bufferParams.scaleA = 16;
        // Half the radio height: 512 / 2 = 256.
        bufferParams.scaleB = radioParams.height / 2;
        bufferParams.scaleC = 16;
        bufferParams.scaleD = 64;
        bufferParams.binCount = 4;
        bufferParams.binTable[0] = 1250;
        bufferParams.binTable[1] = 2000;
        bufferParams.binTable[2] = 3200;
        bufferParams.binTable[3] = 4000;
        // 400 / 60.0f is float division, about 6.667; focusDepth below gets the same value.
        bufferParams.speechLevel = 400 / 60.0f;
        bufferParams.stageCount = 16;
        bufferParams.valueCount = 5;
        bufferParams.valueList[0] = 0;
        bufferParams.valueList[1] = 7;
        bufferParams.valueList[2] = 12;
        bufferParams.valueList[3] = -7;
        bufferParams.valueList[4] = -12;
        bufferParams.rowCount = 4;
        bufferParams.rowValues[0] = 6.0f;
        bufferParams.rowValues[1] = 12.0f;
        bufferParams.rowValues[2] = 20.0f;
        bufferParams.rowValues[3] = 25.0f;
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
        bufferParams.focusDepth = 400.0f / 60;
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
        // Compounding is switched on only when the COMPOUND item exists and resolves to a visible
        // item, which must be a CompoundScanItem or the cast throws ClassCastException.
        ScanItem compoundItem = (ScanItem) probeConfig.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());
        if (compoundItem != null && compoundItem.resolveVisible() != null) {
            ((CompoundScanItem) compoundItem.resolveVisible()).setFlagAndNotify(true);
        }
        // Biopsy enhance steers to one of the nine offsets: the B-mode packet sends its index and the status
        // word returns it as SteerParamParser's degree code (code n = selectList[n]). Off until the user or
        // the needle turns it on; its range and offset/span angles are read nowhere: 0.
        probeConfig.config.addNode(new BeamSteering(0f, 0f, Arrays.copyOf(exposureParams.selectList, exposureParams.selectMode),
                0f, 0f, true, false, false, 0f));

        FrameProcessor processor = new FrameProcessor();

        // SegmentReader stands in for a populated mode table: no modes are added to it here, and
        // it splits each frame itself in fetchFrame.
        SegmentReader scanModeTable = new SegmentReader();
        processor.imageSource = scanModeTable;

        LinkConfig linkConfig = new LinkConfig();
        linkConfig.lanes = 2;
        linkConfig.channels = 2;
        linkConfig.configure(false, -1);
        // This is set after configure, so the link ends disabled whatever configure chose, before
        // the compounder and transformer are created from it.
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

        // Both processors take 1.0f as the last shared scalar, and CProcessor takes two more
        // arguments, 0.15f and false. CProcessor, 256 wide, serves B and BM, whose frames carry
        // 256 * 256 * 2 image bytes.
        MultiBandProcessor BProcessor = new MultiBandProcessor(radioParams.width, radioParams.height, radioParams.startX,
                radioParams.startY, 7.0f, filter_tap, 1.0f);
        MultiBandProcessor CProcessor = new MultiBandProcessor(colorParams.baseFreq, radioParams.height, radioParams.startX,
                radioParams.startY, 7.0f, filter_tap, 1.0f, 0.15f, false);

        // BProcessor handles every mode not registered by name.
        compounderRegistry.registerDefault(BProcessor);
        compounderRegistry.register(CProcessor, Setting.ScanMode.MODE_B.toString());
        compounderRegistry.register(CProcessor, Setting.ScanMode.MODE_BM.toString());

        processor.processor = compounderRegistry;

        probeConfig.profile = processor;

        return probeConfig;
    }

    /**
     * Checks a raw frame's size in whole 512-byte blocks for its mode and splits it into named
     * buffers. It returns null when the size does not fit, and a null mode throws
     * NullPointerException.
     */
    static class SegmentReader extends ModeTable2 {
        @Override
        public String[] names() {
            return super.names();
        }

        @Override
        public Map fetchFrame(byte[] buf, String mode) {
            Map<String, Object> buffers = new HashMap<>();

            if (mode.equals(Setting.ScanMode.MODE_B.toString()) || mode.equals(Setting.ScanMode.MODE_BM.toString())) {
                // B and BM need 257 whole blocks, that is 131584 to 132095 bytes. The first 131072
                // bytes go to b_data and the next 512 to needle_data, nested in a miscs map, and
                // any bytes past 131584 are dropped.
                if (buf.length / 512 != 257) return null;

                byte[] bData = new byte[256 * 256 * 2];
                byte[] mData = new byte[256 * 2];

                System.arraycopy(buf, 0, bData, 0, bData.length);
                System.arraycopy(buf, bData.length, mData, 0, mData.length);

                buffers.put("b_data", bData);

                Map<String, byte[]> miscs = new HashMap<>();
                miscs.put("needle_data", mData);
                buffers.put("miscs", miscs);
            } else {
                // Every other mode needs 160 or 161 blocks, that is 81920 to 82943 bytes. Only the
                // first 65536 + 16384 = 81920 bytes are copied, into b_data and suffix_data, and
                // the rest is dropped.
                if (buf.length / 512 != 160 && buf.length / 512 != 161) return null;

                byte[] bData = new byte[256 * 256];
                byte[] suffixData = new byte[128 * 128];

                System.arraycopy(buf, 0, bData, 0, bData.length);
                System.arraycopy(buf, bData.length, suffixData, 0, suffixData.length);

                buffers.put("b_data", bData);
                buffers.put("suffix_data", suffixData);
            }

            return buffers;
        }
    }

    /**
     * Ignores channel and returns the value of the first matching offset check. For example, 0x80
     * gives 0, 0x88 gives -7, 0x98 gives -18, 0xB0 gives 24, and an unlisted offset such as 0x84
     * gives 0.
     */
    static class SlGainTable implements GainFunction {
        @Override
        public float gainAt(int channel, int offset) {
            if (offset == 0x80) return 0.0f;
            if (offset == 0x88) return -7.0f;
            if (offset == 0x90) return -12.0f;
            if (offset == 0x88) return 7.0f;
            if (offset == 0x90) return 12.0f;
            if (offset == 0x98) return -18.0f;
            if (offset == 0xA0) return 18.0f;
            if (offset == 0xA8) return -24.0f;
            if (offset == 0xB0) return 24.0f;
            return 0.0f;
        }
    }

    /**
     * Turns a status key into a map: bit 0x80 adds compound_enabled, and bit 0x40 adds
     * biopsy_enhance_enabled. Only when either flag is set are bits 2 to 5 read as a steering
     * code; ch is not read.
     */
    static class SteerParamParser implements MapSource {
        @Override
        public Map lookup(int key, int ch) {
            Map<String, Object> steerParams = new HashMap<>();
            boolean isCompound = false;
            // Flags are added only when their bit is set; a clear bit leaves the key out rather
            // than putting false.
            if ((key & 0x80) > 0) {
                steerParams.put("compound_enabled", true);
                isCompound = true;
            }
            if ((key & 0x40) > 0) {
                steerParams.put("biopsy_enhance_enabled", true);
                isCompound = true;
            }

            // compound_steer_degree is always put, and stays 0 when neither flag is set or the
            // code is 0 or 9 to 15. For key 0x88, 0x88 & 0x3C is 0x08, which shifted right by 2
            // gives code 2, so the degree is 12. For key 0x0C no flag is set, so the degree stays
            // 0 even though the code is 3.
            float degree = 0.0f;
            if (isCompound) {
                switch ((key & 0x3C) >> 2) {
                    case 1:
                        degree = 7.0f;
                        break;
                    case 2:
                        degree = 12.0f;
                        break;
                    case 3:
                        degree = -7.0f;
                        break;
                    case 4:
                        degree = -12.0f;
                        break;
                    case 5:
                        degree = 18.0f;
                        break;
                    case 6:
                        degree = -18.0f;
                        break;
                    case 7:
                        degree = 24.0f;
                        break;
                    case 8:
                        degree = -24.0f;
                        break;
                }
            }

            steerParams.put("compound_steer_degree", degree);

            return steerParams;
        }
    }
}
