package app.probe;

import java.util.ArrayList;
import java.util.List;

/**
 * DW 디바이스 플러그인
 * 주요 역할: DW 프로브에 대한 장치별 설정 및 데이터 처리 흐름 정의
 */
class DwDevice extends BaseDevice {

    DwDevice(String modelName) {
        super();

        // Without a space, sep is -1, the serial starts at the third character and typeCode is the
        // first character. With a space, at least two characters must follow it or substring and
        // charAt throw. Example: "X AB123" gives serial "DWP123" and typeCode 'A'.
        int sep = modelName.indexOf(" ");
        String serialNo = "DWP" + modelName.substring(sep + 3);
        this.serialNumber = serialNo.toUpperCase();
        this.productCode = "DW-L1S";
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
        // A second chain is built here rather than reusing chain, so the engine gets its own
        // front-end, mux and filter nodes. Only the probe nodes in probes are shared.
        UltrasoundDevice ed = new UltrasoundDevice(codec);
        // chain 객체로 settings manager를 구성
        ed.setSettingsManager(ItemRegistry.forPipeline(this.buildChain()));
        // set data pipe
        ConfigHolder dp = ProfileFactory.createDefault();
        dp.gainFunction = new DwGainTable();
        ed.setDataPipe(dp);
        ed.device = this;
        return ed;
    }

    /**
     * Only gain is read. Codes other than 0x90 and 0xa0 give 0.
     */
    static class DwGainTable implements GainFunction {
        @Override
        public float gainAt(int depthIndex, int gain) {
            if (gain == 0x90)
                return 7.0f;
            if (gain == 0xa0)
                return -7.0f;
            return 0f;
        }
    }

    @Override
    protected MessageCodec createBaseConfig() {
        return new CodecDefault();
    }

    /**
     * DW link chain 구성: 필터 -> 멀티플렉서 -> 빔포머
     */
    public NodeGraph buildChain() {
        // Create front-end
        ScanItem markc = new BeamformerFrontEnd(false, false, probes, 0);
        ChainCollector markc_s = new ChainCollector();
        markc.addObserver(markc_s);

        // create nodes and setup link
        ProbeNode pn = (ProbeNode) this.probes.get(0);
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

    ProbeConfig2 buildSettings(String probeDef) {

        // create default settings
        ImageConfig.RadioParams spec = new ImageConfig.RadioParams();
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
        // clockRate / dividers[i] equals sampleRates[i]: 40 MHz / 2 = 20 MHz, / 4 = 10 MHz, / 6 ≈
        // 6.67 MHz, / 10 = 4 MHz.
        spec.dividers[0] = 2;
        spec.dividers[1] = 4;
        spec.dividers[2] = 6;
        spec.dividers[3] = 10;

        ImageConfig.ExposureSettings para = new ImageConfig.ExposureSettings();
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
        para.steerCount = 3;
        para.steerAngles[0] = 0;
        para.steerAngles[1] = 7;
        para.steerAngles[2] = -7;

        ImageConfig.BufferParams buf = new ImageConfig.BufferParams();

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
        // Nearest float to 20 / 3.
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

        buf.colorScale = 8f;
        buf.colorScaleCount = 4;
        buf.colorScales[0] = 5f;
        buf.colorScales[1] = 5f;
        buf.colorScales[2] = 5f;
        buf.colorScales[3] = 40f / 9f;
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

        ImageConfig.ColorSettings color = new ImageConfig.ColorSettings();
        color.lineCount = 256;
        color.defaultWidth = 128;
        color.minWidth = 32;
        color.defaultHeight = 128;
        color.minHeight = 32;

        ImageConfig prob = new ImageConfig();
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
        // colorcomp is sized by color.lineCount (256) instead of spec.lineCount (128).
        MultiBandProcessor colorcomp = new MultiBandProcessor(color.lineCount, spec.sampleCount, spec.baseRate, spec.gainFactor,
                7.0f, omegas, 1.0f);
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
}
