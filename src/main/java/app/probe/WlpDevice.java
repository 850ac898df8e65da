/*
 * Builds the device plugin for a second probe type, with the same construction order: code and
 * letter from the model name, one probe node, then the chain over it. buildSettings builds the
 * setting groups and the frame processor; its channel select list holds nine steering angles.
 * createSession gives each session a fresh chain, a gain table and a compound parameter source.
 * That source decodes a control byte into whether compounding is on and which of those angles
 * applies.
 */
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

        // For "X Y-12", sep is 1, the letter is 'Y' and the code is "WLP12". Without a space, sep
        // is -1 and the code starts at index 2. Names shorter than these offsets throw
        // StringIndexOutOfBoundsException.
        int sep = modelName.indexOf(" ");
        String serialNo = "WLP" + modelName.substring(sep + 3);
        this.code = serialNo.toUpperCase();
        this.model = "SL-5HS";
        this.letter = modelName.charAt(sep + 1);
        this.name = modelName;

        // create probe nodes
        ProbeNode probe0 = createProbe(ProbeType.PROBE_WIFI.toString() + "."
                + getSuffix() + "." + ChainSlot.TRANS_DEFAULT.toString());

        // probes is filled before buildChain, which reads its first element and hands the list to
        // the front end.
        probes = new ArrayList<ProbeNode>();
        probes.add(probe0);

        pipeline = buildChain();
    }

    @Override
    public Channel createSession(MessageCodec codec) {
        // Each session gets a fresh chain: the front end, mux and filter are new objects, while
        // the probe nodes are shared with the device.
        UltrasoundDevice ed = new UltrasoundDevice(codec);
        // chain 객체로 settings manager를 구성
        ed.setSettingsManager(ItemRegistry.forPipeline(this.buildChain()));
        // set data pipe
        ConfigHolder dp = ProfileFactory.create();
        dp.gainFunction = new WlpGainTable();
        // Besides the gain table, this pipe gets a table source that turns a control byte into the
        // compound_enabled and compound_steer_degree entries.
        dp.tableSource = new WlpCompoundParams();
        ed.setDataPipe(dp);
        ed.device = this;
        return ed;
    }

    static class WlpGainTable implements GainFunction {
        @Override
        public float gainAt(int depthIndex, int gain) {
            // The tests run in order against exact codes in steps of 8 from 0x80 to 0xb0. Any
            // other code, such as 0x81 or 0x00, gives 0.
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
    protected MessageCodec createStatus() {
        // Status messages for this device go through the default codec.
        return new CodecDefault();
    }

    /**
     * WLP 데이터 링크 체인 구성: 필터 -> 멀티플렉서 -> 빔포머
     */
    public NodeGraph buildChain() {
        // Create front-end
        ScanItem markc = new BeamformerFrontEnd(false, false, probes, 0);
        // The collector observes the front end and is attached to the first probe's config under
        // TRANS_DEFAULT, the slot name used in that probe's definition string.
        ChainCollector markc_s = new ChainCollector();
        markc.addObserver(markc_s);

        // create nodes and setup link
        ProbeNode pn = (ProbeNode) this.probes.get(0);
        markc_s.attach(pn.config, ChainSlot.TRANS_DEFAULT.toString());

        // S/W mux
        LiveSwitch mux = new LiveSwitch(true, true, false);
        // S/W filter
        ChannelSet filter = new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(),
                BaseDevice.extractId(this.name));

        // done
        return NodeGraph.fromNodes(filter, mux, markc);
    }

    /**
     * 개별 프로브 정의
     */
    ProbeNode createProbe(String probeDef) {
        // create default probe settings
        ProbeConfig2 pc = buildSettings(probeDef + "." + ProbeConfig2.ScanMode.DEFAULT.toString());

        // The probe's graph is one ChainProcessor over a one-item config list. A linker observes
        // it and is attached to the config's graph under the DEFAULT key, which matches the suffix
        // added to probeDef.
        NodeGraph pocc = pc.config;
        List<ProbeConfig2> pcc_s = new ArrayList<ProbeConfig2>();
        pcc_s.add(pc);
        // Create DSP
        ChainProcessor BF = new ChainProcessor(false, false, pcc_s, false);
        // Create Link
        ChainLinker useAsLinkSource = new ChainLinker();
        useAsLinkSource.attach(pocc, ProbeConfig2.ScanMode.DEFAULT.toString());
        BF.addObserver(useAsLinkSource);

        // Complete
        NodeGraph pn = NodeGraph.fromNodes(BF);
        // The node bundles the definition string, the processor graph and the config, which
        // buildChain reads back through its config field.
        ProbeNode ret = new ProbeNode(probeDef, pn, pc);

        return ret;
    }

    /**
     * 프로브 설정 정의
     */
    ProbeConfig2 buildSettings(String probeDef) {

        // create default settings
        BaseSettings.SignalConfig spec = new BaseSettings.SignalConfig();
        spec.startX = 100000;
        spec.startY = GainUtil.convert(38.4f);
        spec.enabled = true;
        spec.clockMhz = 38.4f;
        // width and height are reused below. height sizes both compounders and every mode, width
        // sizes comp and the BC, BP and BD modes, and height / 2 gives buf.scaleB.
        spec.width = 128;
        spec.height = 512;
        // These four gains feed the omegas loop near the end, one omega per gain.
        spec.gains[0] = 20000000;
        spec.gains[1] = 10000000;
        spec.gains[2] = 6666666.5f;
        spec.gains[3] = 4000000;
        spec.levels[0] = 502;
        spec.levels[1] = 502;
        spec.levels[2] = 502;
        spec.levels[3] = 502;
        spec.scales[0] = 20;
        spec.scales[1] = 40;
        spec.scales[2] = 60;
        spec.scales[3] = 100;
        spec.values = new LookupTableBuilder(5).build();
        spec.rate = 40000000;
        spec.delays[0] = 2;
        spec.delays[1] = 4;
        spec.delays[2] = 6;
        spec.delays[3] = 10;

        BaseSettings.ChannelConfig para = new BaseSettings.ChannelConfig();
        para.mode = 0;
        para.count = 2;
        para.harmonicOffCurves[0][0] = 6;
        para.harmonicOffCurves[0][1] = 15;
        para.harmonicOffCurves[1][0] = 9;
        para.harmonicOffCurves[1][1] = 20;
        para.harmonicOffCurves[2][0] = 12;
        para.harmonicOffCurves[2][1] = 25;
        para.harmonicOffCurves[3][0] = 15;
        para.harmonicOffCurves[3][1] = 30;
        para.secondaryCount = 2;
        para.harmonicOnCurves[0][0] = 4;
        para.harmonicOnCurves[0][1] = 9;
        para.harmonicOnCurves[1][0] = 9;
        para.harmonicOnCurves[1][1] = 15;
        para.harmonicOnCurves[2][0] = 9;
        para.harmonicOnCurves[2][1] = 20;
        para.harmonicOnCurves[3][0] = 12;
        para.harmonicOnCurves[3][1] = 25;
        para.threshold = 7.5f;
        para.ratio = 10f;
        // selectMode is 9, the number of selectList entries set below. Entry n, for n from 1 to 8,
        // is the angle WlpCompoundParams returns for steering code n, and entry 0 is 0.
        para.selectMode = 9;
        para.selectList[0] = 0;
        para.selectList[1] = 7;
        para.selectList[2] = 12;
        para.selectList[3] = -7;
        para.selectList[4] = -12;
        para.selectList[5] = 18;
        para.selectList[6] = -18;
        para.selectList[7] = 24;
        para.selectList[8] = -24;

        BaseSettings.BandConfig buf = new BaseSettings.BandConfig();

        buf.focusStart = 0;
        buf.rows = 4;
        buf.points[0] = 6;
        buf.points[1] = 12;
        buf.points[2] = 20;
        buf.points[3] = 25;
        buf.offsetA = 10;
        buf.scaleA = 16;
        // Derived from the signal height: 512 / 2 gives 256.
        buf.scaleB = spec.height / 2;
        buf.scaleC = 16;
        buf.scaleD = 64;
        buf.binCount = 4;
        buf.binTable[0] = 1250;
        buf.binTable[1] = 2000;
        buf.binTable[2] = 3200;
        buf.binTable[3] = 4000;
        buf.speechLevel = 6.6666665f;

        buf.stageCount = 16;
        // These counts match the entries filled after them: five values, four row values, eight
        // channel ranges, five path angles and three weights.
        buf.valueCount = 5;
        buf.valueList[0] = 0;
        buf.valueList[1] = 7;
        buf.valueList[2] = 12;
        buf.valueList[3] = -7;
        buf.valueList[4] = -12;

        buf.rowCount = 4;
        buf.rowValues[0] = 6;
        buf.rowValues[1] = 12;
        buf.rowValues[2] = 20;
        buf.rowValues[3] = 25;
        buf.channelCount = 8;
        buf.channelRanges[0] = 1250;
        buf.channelRanges[1] = 2000;
        buf.channelRanges[2] = 3200;
        buf.channelRanges[3] = 4000;
        buf.channelRanges[4] = 2500;
        buf.channelRanges[5] = 4000;
        buf.channelRanges[6] = 6400;
        buf.channelRanges[7] = 8000;
        buf.channelScale = 8;

        buf.focusDepth = 6.6666665f;
        buf.pathCount = 5;
        buf.pathAngles[0] = 0;
        buf.pathAngles[1] = 7;
        buf.pathAngles[2] = 12;
        buf.pathAngles[3] = -7;
        buf.pathAngles[4] = -12;

        buf.depthCount = 3;
        buf.weights[0] = 255;
        buf.weights[1] = 128;
        buf.weights[2] = 64;
        buf.enabled = true;
        buf.compressEnabled = true;

        BaseSettings.HarmonicConfig color = new BaseSettings.HarmonicConfig();
        color.baseFreq = 256;
        color.harmonicFreq = 128;
        color.step = 32;
        color.pulseFreq = 128;
        color.powerStep = 32;

        // The setting groups and their flags go onto the builder, and build turns them into the
        // probe config named by probeDef.
        BaseSettings prob = new ProfileBuilder();
        prob.signal = spec;
        prob.signalEnabled = true;
        prob.channel = para;
        prob.extended = true;

        prob.band = buf;
        prob.main = true;

        prob.harmonic = color;
        prob.noiseFlag = true;

        // configure settings
        ProbeConfig2 ret = prob.build(probeDef);
        // set compound enable
        ScanItem csi = (ScanItem) ret.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());
        // The compound item is optional. If the COMPOUND key is absent, or no visible item
        // resolves, nothing changes. Otherwise the resolved item must be a CompoundScanItem, or
        // the cast throws.
        if (csi != null) {
            if (csi.resolveVisible() != null) {
                CompoundScanItem csis = (CompoundScanItem) csi.resolveVisible();
                csis.setFlagAndNotify(true);
            }
        }

        // The frame processor gathers the image, spectrum, color, PW and overlay sources, the scan
        // converter and the compounder, and becomes the config's profile at the end.
        FrameProcessor cp = new FrameProcessor();

        ModeTable2 table = new ModeTable2();
        // B-mode
        table.addMode(Setting.ScanMode.MODE_B.toString(), spec.height,
                256, 0);
        // MODE_B and MODE_BM pass 256 and 0 as their last two arguments; MODE_BC, MODE_BP and
        // MODE_BD pass the width of 128 and 32.
        table.addMode(Setting.ScanMode.MODE_BM.toString(), spec.height,
                256, 0);
        table.addMode(Setting.ScanMode.MODE_BC.toString(), spec.height,
                spec.width, 32);
        table.addMode(Setting.ScanMode.MODE_BP.toString(), spec.height,
                spec.width, 32);
        table.addMode(Setting.ScanMode.MODE_BD.toString(), spec.height,
                spec.width, 32);
        cp.imageSource = table;

        // One link configuration with two lanes and two channels is configured, then disabled, and
        // both the spectrum and color sources are built from it.
        LinkConfig cb = new LinkConfig();
        cb.lanes = 2;
        cb.channels = 2;
        cb.configure(false, -1);
        cb.enabled = false;
        cp.spectrumSource = CompounderFactory.create(cb);
        // set combiner for color ultrasound mode
        cp.colorSource = SignalTransformer.create(cb);
        cp.pwSource = new BlockDataBuffer();
        cp.dopplerOverlay = new SettingsPacketBuilder();
        // set scan converter
        cp.scanConverter = new AveragingFilter(1);

        // master compounder
        MasterCompounder mc = new MasterCompounder();
        // std compounder
        float[] omegas = new float[4];
        // Each omega is 770000 divided by a gain: 0.0385, 0.077, about 0.1155 and 0.1925. The
        // bound of 4 relies on gains holding at least four entries.
        for (int i = 0; i < 4; i++) {
            omegas[i] = (float) (770000.0 / spec.gains[i]);
        }

        MultiBandProcessor comp = new MultiBandProcessor(spec.width, spec.height, spec.startX, spec.startY,
                7.0f, omegas, 1.0f);
        // Unlike comp, colorcomp takes two extra arguments and is sized by color.baseFreq (256)
        // instead of spec.width (128).
        MultiBandProcessor colorcomp = new MultiBandProcessor(color.baseFreq, spec.height, spec.startX, spec.startY,
                7.0f, omegas, 1.0f, 0.15f, false);
        // comp is the default compounder. The single colorcomp object serves both MODE_B and
        // MODE_BM.
        mc.registerDefault(comp);
        mc.register(colorcomp, Setting.ScanMode.MODE_B.toString());
        mc.register(colorcomp, Setting.ScanMode.MODE_BM.toString());
        // register
        cp.processor = mc;

        // create custom data pipe
        ret.profile = cp;

        return ret;
    }

    static class WlpCompoundParams implements MapSource {

        @Override
        public Map lookup(int length, int selection) {
            // Bit 0x80 of length turns compounding on and adds compound_enabled = true. When that
            // bit is clear, the key is absent rather than false, and the steering degree stays 0.
            Map ret = new HashMap();
            boolean b_cp = false;
            float f_cp = 0.0f;
            if ((length & 0x80) > 0) {
                b_cp = true;
                ret.put("compound_enabled", true);

            }
            if (b_cp) {
                // bits 2..5 select the steering angle
                switch ((length & 0x3c) >> 2) {
                    // The masked field runs from 0 to 15. Codes 1 to 8 pick an angle, while 0 and
                    // 9 to 15 leave it at 0. For example, length 0x94 gives 0x14 >> 2 = 5, so 18
                    // degrees; length 0x14, without bit 0x80, gives 0.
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
                    default:
                        break;
                }
            }
            // The steering degree is put on every path as a Float, so the map always has this key,
            // even when compounding is off.
            ret.put("compound_steer_degree", f_cp);
            return ret;
        }

    }
}
