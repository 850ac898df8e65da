package app.probe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * WLP 디바이스 플러그인
 * 주요 역할: WLP 프로브를 위한 데이터 처리 및 설정 정의
 */
class WlpDevice extends BaseDevice {

    WlpDevice(String modelName) {
        super();

        // Without a space, the serial starts at the third character and typeCode is the first
        // character. With a space, at least two characters must follow it or substring and charAt
        // throw. Example: "X AB123" gives serial "WLP123" and typeCode 'A'.
        int sep = modelName.indexOf(" ");
        String serialNo = "WLP" + modelName.substring(sep + 3);
        this.serialNumber = serialNo.toUpperCase();
        this.productCode = "SL-5HS";
        this.typeCode = modelName.charAt(sep + 1);
        this.modelName = modelName;

        // create probe nodes
        ProbeNode probe0 = createProbe(ProbeType.PROBE_WIFI.toString() + "."
                + getProbeSerialNo() + "." + ChainSlot.TRANS_DEFAULT.toString());

        probes = new ArrayList<ProbeNode>();
        probes.add(probe0);

        // buildChain reads probes.get(0), so probes must be assigned first.
        chain = buildChain();
    }

    @Override
    public ListController createEngine(MessageCodec codec) {
        // A second chain is built here rather than reusing chain, so only the probe nodes in
        // probes are shared with it.
        UltrasoundDevice ed = new UltrasoundDevice(codec);
        // chain 객체로 settings manager를 구성
        ed.setSettingsManager(ItemRegistry.forPipeline(this.buildChain()));
        // set data pipe
        ConfigHolder dp = ProfileFactory.createWithTable();
        dp.gainFunction = new WlpGainTable();
        // Decodes compound settings from the length argument; see WlpCompoundParams.
        dp.tableSource = new WlpCompoundParams();
        ed.setDataPipe(dp);
        ed.device = this;
        return ed;
    }

    /**
     * Only gain is read. Codes matched by no branch give 0.
     */
    static class WlpGainTable implements GainFunction {
        @Override
        public float gainAt(int depthIndex, int gain) {
            if (gain == 0x80)
                return 0.0f;
            else if (gain == 0x88)
                return -7.0f;
            else if (gain == 0x90)
                return -12.0f;
            else if (gain == 0x88)
                return 7.0f;
            else if (gain == 0x90)
                return 12.0f;
            else if (gain == 0x98)
                return -18.0f;
            else if (gain == 0xa0)
                return 18.0f;
            else if (gain == 0xa8)
                return -24.0f;
            else if (gain == 0xb0)
                return 24.0f;
            return 0f;
        }
    }

    @Override
    protected MessageCodec createBaseConfig() {
        return new CodecDefault();
    }

    /**
     * WLP 데이터 링크 체인 구성: 필터 -> 멀티플렉서 -> 빔포머
     */
    public NodeGraph buildChain() {
        // Create front-end
        ScanItem markc = new BeamformerFrontEnd(false, false, probes, 0);
        ChainCollector markc_s = new ChainCollector();
        markc.addObserver(markc_s);

        // create nodes and setup link
        ProbeNode pn = (ProbeNode) this.probes.get(0);
        // Throws if probes is empty. The collector is linked to the first probe's config only.
        markc_s.link(pn.config, ChainSlot.TRANS_DEFAULT.toString());

        // S/W mux
        LiveSwitch mux = new LiveSwitch(true, true, false);
        // S/W filter
        ChannelSet filter = new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(),
                BaseDevice.moduleIdOf(this.modelName));

        // done
        return NodeGraph.fromNodes(filter, mux, markc);
    }

    /**
     * 개별 프로브 정의
     */
    ProbeNode createProbe(String probeDef) {
        // create default probe settings
        ProbeConfig2 pc = buildSettings(probeDef + "." + ProbeConfig2.ScanMode.DEFAULT.toString());

        NodeGraph pocc = pc.config;
        List<ProbeConfig2> pcc_s = new ArrayList<ProbeConfig2>();
        pcc_s.add(pc);
        // Create DSP
        ChainProcessor BF = new ChainProcessor(false, false, pcc_s, false);
        // Create Link
        ChainLinker useAsLinkSource = new ChainLinker();
        // Links the probe's own settings graph, the one returned by buildSettings.
        useAsLinkSource.link(pocc, ProbeConfig2.ScanMode.DEFAULT.toString());
        BF.addObserver(useAsLinkSource);

        // Complete
        NodeGraph pn = NodeGraph.fromNodes(BF);
        ProbeNode ret = new ProbeNode(probeDef, pn, pc);

        return ret;
    }

    /**
     * 프로브 설정 정의
     */
    ProbeConfig2 buildSettings(String probeDef) {

        // create default settings
        WlpImageConfig.RadioParams spec = new WlpImageConfig.RadioParams();
        spec.baseRate = 100000;
        spec.gainFactor = GainUtil.toGain(38.4f);
        spec.gainEnabled = true;
        spec.gainDb = 38.4f;
        spec.lineCount = 128;
        spec.sampleCount = 512;
        spec.sampleRates[0] = 20000000;
        spec.sampleRates[1] = 10000000;
        // Nearest float to 20 MHz / 3.
        spec.sampleRates[2] = 6666666.5f;
        spec.sampleRates[3] = 4000000;
        spec.sampleLimits[0] = 502;
        spec.sampleLimits[1] = 502;
        spec.sampleLimits[2] = 502;
        spec.sampleLimits[3] = 502;
        spec.depthRanges[0] = 20;
        spec.depthRanges[1] = 40;
        spec.depthRanges[2] = 60;
        spec.depthRanges[3] = 100;
        spec.lookupTable = new LookupTableBuilder(5).build();
        spec.clockRate = 40000000;
        spec.dividers[0] = 2;
        spec.dividers[1] = 4;
        spec.dividers[2] = 6;
        spec.dividers[3] = 8;

        WlpImageConfig.ExposureSettings para = new WlpImageConfig.ExposureSettings();
        para.initialIndex = 0;
        para.primaryRangeCount = 2;
        para.primaryRanges[0][0] = 6;
        para.primaryRanges[0][1] = 15;
        para.primaryRanges[1][0] = 9;
        para.primaryRanges[1][1] = 20;
        para.primaryRanges[2][0] = 12;
        para.primaryRanges[2][1] = 25;
        para.primaryRanges[3][0] = 15;
        para.primaryRanges[3][1] = 30;
        para.secondaryRangeCount = 2;
        para.secondaryRanges[0][0] = 4;
        para.secondaryRanges[0][1] = 9;
        para.secondaryRanges[1][0] = 9;
        para.secondaryRanges[1][1] = 15;
        para.secondaryRanges[2][0] = 9;
        para.secondaryRanges[2][1] = 20;
        para.secondaryRanges[3][0] = 12;
        para.secondaryRanges[3][1] = 25;
        para.lowLimit = 7.5f;
        para.highLimit = 10f;
        // Nine angles. Index 0 is 0, and indices 1 to 8 follow the same order as the steering
        // cases in WlpCompoundParams.lookup.
        para.steerCount = 9;
        para.steerAngles[0] = 0;
        para.steerAngles[1] = 7;
        para.steerAngles[2] = 12;
        para.steerAngles[3] = -7;
        para.steerAngles[4] = -12;
        para.steerAngles[5] = 18;
        para.steerAngles[6] = -18;
        para.steerAngles[7] = 24;
        para.steerAngles[8] = -24;

        WlpImageConfig.BufferParams buf = new WlpImageConfig.BufferParams();

        buf.startIndex = 0;
        buf.levelCount = 4;
        buf.levels[0] = 6;
        buf.levels[1] = 12;
        buf.levels[2] = 20;
        buf.levels[3] = 25;
        buf.persistence = 10;
        buf.blockSize = 16;
        // Half of sampleCount: 512 / 2 = 256.
        buf.bufferLength = spec.sampleCount / 2;
        buf.minLines = 16;
        buf.maxLines = 64;
        buf.prfCount = 4;
        buf.prfValues[0] = 1250;
        buf.prfValues[1] = 2000;
        buf.prfValues[2] = 3200;
        buf.prfValues[3] = 4000;
        // Nearest float to 20 / 3. colorPrfScale below uses the same value.
        buf.prfScale = 6.6666665f;

        buf.steerBlockSize = 16;
        buf.steerCount = 5;
        buf.steerAngles[0] = 0;
        buf.steerAngles[1] = 7;
        buf.steerAngles[2] = 12;
        buf.steerAngles[3] = -7;
        buf.steerAngles[4] = -12;

        buf.colorLevelCount = 4;
        buf.colorLevels[0] = 6;
        buf.colorLevels[1] = 12;
        buf.colorLevels[2] = 20;
        buf.colorLevels[3] = 25;
        buf.colorPrfCount = 8;
        buf.colorPrfValues[0] = 1250;
        buf.colorPrfValues[1] = 2000;
        buf.colorPrfValues[2] = 3200;
        buf.colorPrfValues[3] = 4000;
        buf.colorPrfValues[4] = 2500;
        buf.colorPrfValues[5] = 4000;
        buf.colorPrfValues[6] = 6400;
        buf.colorPrfValues[7] = 8000;
        buf.colorBlockSize = 8;

        buf.colorPrfScale = 6.6666665f;
        buf.colorSteerCount = 5;
        buf.colorSteerAngles[0] = 0;
        buf.colorSteerAngles[1] = 7;
        buf.colorSteerAngles[2] = 12;
        buf.colorSteerAngles[3] = -7;
        buf.colorSteerAngles[4] = -12;

        buf.thresholdCount = 3;
        buf.thresholds[0] = 255;
        buf.thresholds[1] = 128;
        buf.thresholds[2] = 64;
        buf.prfEnabled = true;
        buf.colorEnabled = true;

        WlpImageConfig.ColorSettings color = new WlpImageConfig.ColorSettings();
        color.lineCount = 256;
        color.defaultWidth = 128;
        color.minWidth = 32;
        color.defaultHeight = 128;
        color.minHeight = 32;

        WlpImageConfig prob = new WlpImageConfig();
        prob.radioParams = spec;
        prob.radioEnabled = true;
        prob.exposure = para;
        prob.exposureEnabled = true;

        prob.buffer = buf;
        prob.bufferEnabled = true;

        prob.colorSettings = color;
        prob.colorEnabled = true;

        // configure settings
        ProbeConfig2 ret = prob.build(probeDef);
        // set compound enable
        ScanItem csi = (ScanItem) ret.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());
        // The COMPOUND item may be missing or resolve to null, and either way the flag is left as
        // built. A non-null result must be a CompoundScanItem or the cast throws.
        if (csi != null) {
            if (csi.resolveVisible() != null) {
                CompoundScanItem csis = (CompoundScanItem) csi.resolveVisible();
                csis.setFlagAndNotify(true);
            }
        }

        FrameProcessor cp = new FrameProcessor();

        ModeTable2 table = new ModeTable2();
        // B-mode
        table.addMode(Setting.ScanMode.MODE_B.toString(), spec.sampleCount,
                256, 0);
        table.addMode(Setting.ScanMode.MODE_BM.toString(), spec.sampleCount,
                256, 0);
        table.addMode(Setting.ScanMode.MODE_BC.toString(), spec.sampleCount,
                spec.lineCount, 32);
        table.addMode(Setting.ScanMode.MODE_BP.toString(), spec.sampleCount,
                spec.lineCount, 32);
        table.addMode(Setting.ScanMode.MODE_BD.toString(), spec.sampleCount,
                spec.lineCount, 32);
        cp.imageSource = table;

        LinkConfig cb = new LinkConfig();
        cb.combineMode = 2;
        cb.stageCount = 2;
        cb.configure(false, -1);
        cb.interleaved = false;
        // The same LinkConfig feeds both the spectrum source and the color source.
        cp.spectrumSource = CompounderFactory.create(cb);
        // set combiner for color ultrasound mode
        cp.colorSource = SignalTransformer.create(cb);
        cp.pwSource = new BlockDataBuffer();
        cp.dopplerOverlay = new SettingsPacketBuilder();
        // set scan converter
        cp.scanConverter = new ScanFilters.AveragingFilter(1);

        // master compounder
        MasterCompounder mc = new MasterCompounder();
        // std compounder
        float[] omegas = new float[4];
        for (int i = 0; i < 4; i++) {
            // The loop bound of 4 matches the four sampleRates set above. Example: 770000 /
            // 20000000 = 0.0385 and 770000 / 4000000 = 0.1925.
            omegas[i] = (float) (770000.0 / spec.sampleRates[i]);
        }

        MultiBandProcessor comp = new MultiBandProcessor(spec.lineCount, spec.sampleCount, spec.baseRate, spec.gainFactor,
                7.0f, omegas, 1.0f);
        // Unlike comp, colorcomp takes two extra arguments and is sized by color.lineCount (256)
        // instead of spec.lineCount (128).
        MultiBandProcessor colorcomp = new MultiBandProcessor(color.lineCount, spec.sampleCount, spec.baseRate, spec.gainFactor,
                7.0f, omegas, 1.0f, 0.15f, false);
        mc.registerDefault(comp);
        // B and BM are registered to colorcomp, whose 256 lines match the 256 given for those
        // modes in the mode table. comp is registered through registerDefault.
        mc.register(colorcomp, Setting.ScanMode.MODE_B.toString());
        mc.register(colorcomp, Setting.ScanMode.MODE_BM.toString());
        // register
        cp.processor = mc;

        // create custom data pipe
        ret.profile = cp;

        return ret;
    }

    /**
     * Only length is read; selection has no effect. Bit 7 (0x80) turns compound on and adds
     * "compound_enabled". Without that bit the key is absent and the degree is 0.
     */
    static class WlpCompoundParams implements MapSource {

        @Override
        public Map lookup(int length, int selection) {
            Map ret = new HashMap();
            boolean b_cp = false;
            float f_cp = 0.0f;
            if ((length & 0x80) > 0) {
                b_cp = true;
                ret.put("compound_enabled", true);

            }
            // Example: 0x88 has bit 7 set and (0x88 & 0x3c) >> 2 = 2, giving 12. Likewise 0x94
            // gives 0x14 >> 2 = 5, giving 18.
            if (b_cp) {
                // bits 2..5 select the steering angle
                switch ((length & 0x3c) >> 2) {
                    case 1:
                        f_cp = 7.0f;
                        break;
                    case 2:
                        f_cp = 12.0f;
                        break;
                    case 3:
                        f_cp = -7.0f;
                        break;
                    case 4:
                        f_cp = -12.0f;
                        break;
                    case 5:
                        f_cp = 18.0f;
                        break;
                    case 6:
                        f_cp = -18.0f;
                        break;
                    case 7:
                        f_cp = 24.0f;
                        break;
                    case 8:
                        f_cp = -24.0f;
                        break;
                    // Field values 0 and 9 to 15 leave the degree at 0 while compound_enabled
                    // stays true.
                    default:
                        break;
                }
            }
            // Always present, so callers get 0.0 when compound is off.
            ret.put("compound_steer_degree", f_cp);
            return ret;
        }

    }
}
