/*
 * Describes one wireless probe model and builds its processing graphs. The constructor takes a
 * code and a letter from the display name, builds one probe session and then the device pipeline.
 * createSession(String) gets its settings from createProbeConfig. That method fills signal,
 * channel, band and harmonic settings, builds a ProbeConfig2 from them and attaches a frame
 * processor. The processor's SectorSplitter cuts raw frames apart by scan mode, and its band
 * processors are chosen per mode. createPipeline reads probes.get(0), so the probe list must be
 * filled before it runs.
 */
package app.probe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Sh2pProbe extends BaseDevice {
    Sh2pProbe(String name) {
        // Everything after the first space drives the code and the letter. For "X Y-123", index is
        // 1, so the code is "WHP" + substring(4) = "WHP123" and the letter is charAt(2) = 'Y'.
        // With no space, index is -1, so substring(2) and charAt(0) are used instead.
        int index = name.indexOf(" ");
        this.code = "WHP" + name.substring(index + 3);
        this.code = this.code.toUpperCase();
        this.model = "SH-2P";
        this.letter = name.charAt(index + 1);
        this.name = name;
        // The session id joins the probe type, this device's suffix and the default transducer
        // slot with dots. It runs before probes is assigned, which works because
        // createSession(String) never reads probes.
        ProbeNode session = this.createSession(ProbeType.PROBE_WIFI.toString() + "." + this.getSuffix() + "." + ChainSlot.TRANS_DEFAULT.toString());
        this.probes = new ArrayList<>();
        this.probes.add(session);
        // This is assigned only after probes holds its one session, because createPipeline reads
        // probes.get(0).config.
        this.pipeline = this.createPipeline();
    }

    @Override // app.probe.BaseDevice
    public Channel createSession(MessageCodec codec) {
        UltrasoundDevice bm23 = new UltrasoundDevice(codec);
        // Each session gets its own freshly built pipeline rather than this.pipeline. This call
        // reads this.probes, so it needs the list already filled.
        bm23.setSettingsManager(ItemRegistry.forPipeline(this.createPipeline()));
        ConfigHolder config = ProfileFactory.create();
        config.gainFunction = new GainProfile();
        config.tableSource = new WlpProbe.CompoundParamsProvider();
        bm23.setDataPipe(config);
        bm23.device = this;
        return bm23;
    }

    @Override // app.probe.BaseDevice
    protected MessageCodec createStatus() {
        return new CodecDefault();
    }

    public NodeGraph createPipeline() {
        // The front end gets the whole probe list. Only the first probe's graph is attached to the
        // collector, under the default transducer slot name.
        ScanItem bfe = new BeamformerFrontEnd(false, false, this.probes, 0);
        ChainCollector chain = new ChainCollector();
        bfe.addObserver(chain);
        NodeGraph probe = this.probes.get(0).config;
        chain.attach(probe, ChainSlot.TRANS_DEFAULT.toString());
        LiveSwitch rawDataCollector = new LiveSwitch(true, true, false);
        // The device graph holds three nodes in this order: the channel set, keyed by the id
        // extracted from the name; the raw data collector; and the front end.
        return NodeGraph.fromNodes(new ChannelSet(
                true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(), BaseDevice.extractId(this.name)
        ), rawDataCollector, bfe);
    }

    ProbeNode createSession(String id) {
        // The config id gets the DEFAULT scan-mode suffix. The same mode name is the key under
        // which the linker attaches the config's graph.
        ProbeConfig2 config = this.createProbeConfig(id + "." + ProbeConfig2.ScanMode.DEFAULT.toString());
        NodeGraph sp = config.config;
        List<ProbeConfig2> sink = new ArrayList<>();
        sink.add(config);
        ScanItem be = new ChainProcessor(false, false, sink, false);
        ChainLinker chain = new ChainLinker();
        chain.attach(sp, ProbeConfig2.ScanMode.DEFAULT.toString());
        be.addObserver(chain);
        // The returned node carries the bare id, a graph holding only the chain processor, and the
        // config itself.
        return new ProbeNode(id, NodeGraph.fromNodes(be), config);
    }

    ProbeConfig2 createProbeConfig(String id) {
        BaseSettings.SignalConfig params = new BaseSettings.SignalConfig();
        params.startX = 100000.0f;
        // startY is derived from the same 19.2 value that is stored as clockMhz.
        params.startY = GainUtil.convert(19.2f);
        params.enabled = true;
        params.clockMhz = 19.2f;
        params.width = 128;
        params.height = 512;
        float[] fArr = params.gains;
        fArr[0] = 4.0E7f;
        fArr[1] = 2.0E7f;
        fArr[2] = 1.3333333E7f;
        fArr[3] = 1.0E7f;
        int[] iArr = params.levels;
        iArr[0] = 502;
        iArr[1] = 502;
        iArr[2] = 502;
        iArr[3] = 502;
        params.rate = 8.0E7f;
        float[] fArr2 = params.scales;
        fArr2[0] = 10.0f;
        fArr2[1] = 20.0f;
        fArr2[2] = 30.0f;
        fArr2[3] = 40.0f;
        int[] iArr2 = params.delays;
        iArr2[0] = 2;
        iArr2[1] = 4;
        iArr2[2] = 6;
        iArr2[3] = 8;
        params.values = new LookupTableBuilder(5).build();
        BaseSettings.ChannelConfig mod = new BaseSettings.ChannelConfig();
        mod.mode = 0;
        mod.count = 1;
        float[][] fArr3 = mod.harmonicOffCurves;
        fArr3[0][0] = 3.0f;
        fArr3[1][0] = 6.0f;
        fArr3[2][0] = 12.0f;
        fArr3[3][0] = 20.0f;
        mod.secondaryCount = 1;
        float[][] fArr4 = mod.harmonicOnCurves;
        fArr4[0][0] = 3.0f;
        fArr4[1][0] = 6.0f;
        fArr4[2][0] = 12.0f;
        fArr4[3][0] = 20.0f;
        mod.threshold = 16.0f;
        mod.ratio = 20.0f;
        mod.selectMode = 3;
        int[] iArr3 = mod.selectList;
        iArr3[0] = 0;
        iArr3[1] = 7;
        iArr3[2] = -7;
        BaseSettings.BandConfig bandFilter = new BaseSettings.BandConfig();
        bandFilter.focusStart = 0;
        bandFilter.rows = 4;
        float[] fArr5 = bandFilter.points;
        fArr5[0] = 3.0f;
        fArr5[1] = 6.0f;
        fArr5[2] = 12.0f;
        fArr5[3] = 20.0f;
        bandFilter.offsetA = 10;
        bandFilter.scaleA = 16;
        // With height 512, this gives 256.
        bandFilter.scaleB = params.height / 2;
        bandFilter.scaleC = 16;
        bandFilter.scaleD = 64;
        bandFilter.binCount = 4;
        int[] iArr4 = bandFilter.binTable;
        iArr4[0] = 1000;
        iArr4[1] = 1600;
        iArr4[2] = 2500;
        iArr4[3] = 4000;
        bandFilter.speechLevel = 10.0f;
        bandFilter.stageCount = 16;
        bandFilter.valueCount = 5;
        int[] iArr5 = bandFilter.valueList;
        iArr5[0] = 0;
        iArr5[1] = 7;
        iArr5[2] = 12;
        iArr5[3] = -7;
        iArr5[4] = -12;
        bandFilter.rowCount = 4;
        float[] fArr6 = bandFilter.rowValues;
        fArr6[0] = 3.0f;
        fArr6[1] = 6.0f;
        fArr6[2] = 12.0f;
        fArr6[3] = 20.0f;
        bandFilter.channelCount = 8;
        int[] iArr6 = bandFilter.channelRanges;
        iArr6[0] = 1250;
        iArr6[1] = 2000;
        iArr6[2] = 3200;
        iArr6[3] = 4000;
        iArr6[4] = 2500;
        iArr6[5] = 4000;
        iArr6[6] = 6400;
        iArr6[7] = 8000;
        bandFilter.channelScale = 8;
        bandFilter.focusDepth = 10.0f;
        bandFilter.pathCount = 5;
        int[] iArr7 = bandFilter.pathAngles;
        iArr7[0] = 0;
        iArr7[1] = 7;
        iArr7[2] = 12;
        iArr7[3] = -7;
        iArr7[4] = -12;
        bandFilter.depthCount = 3;
        int[] iArr8 = bandFilter.weights;
        iArr8[0] = 255;
        iArr8[1] = 128;
        iArr8[2] = 64;
        bandFilter.enabled = true;
        bandFilter.compressEnabled = true;
        BaseSettings.HarmonicConfig mode = new BaseSettings.HarmonicConfig();
        mode.baseFreq = 256;
        mode.harmonicFreq = 128;
        mode.step = 32;
        mode.pulseFreq = 128;
        mode.powerStep = 32;
        BaseSettings config = new ProfileBuilder();
        config.signal = params;
        config.signalEnabled = true;
        config.channel = mod;
        config.extended = true;
        config.band = bandFilter;
        config.main = true;
        config.harmonic = mode;
        config.noiseFlag = true;
        ProbeConfig2 s = config.build(id);
        // The compound flag is set only when the built graph has a compound node and that node
        // resolves to a visible item. Otherwise the step is skipped.
        ScanItem pf = (ScanItem) s.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());
        if (pf != null && pf.resolveVisible() != null) {
            ((CompoundScanItem) pf.resolveVisible()).setFlagAndNotify(true);
        }
        FrameProcessor ch = new FrameProcessor();
        ModeTable2 ss = new SectorSplitter();
        // B and BM frames are 256 wide with a last argument of 0. The colour and Doppler-style
        // modes BC, BP and BD use params.width (128) and 32. This matches the frame layouts that
        // SectorSplitter expects.
        ss.addMode(Setting.ScanMode.MODE_B.toString(), params.height, 256, 0);
        ss.addMode(Setting.ScanMode.MODE_BM.toString(), params.height, 256, 0);
        ss.addMode(Setting.ScanMode.MODE_BC.toString(), params.height, params.width, 32);
        ss.addMode(Setting.ScanMode.MODE_BP.toString(), params.height, params.width, 32);
        ss.addMode(Setting.ScanMode.MODE_BD.toString(), params.height, params.width, 32);
        ch.imageSource = ss;
        LinkConfig ca = new LinkConfig();
        ca.lanes = 2;
        ca.channels = 2;
        ca.configure(false, -1);
        ca.enabled = false;
        ch.spectrumSource = CompounderFactory.create(ca);
        ch.colorSource = SignalTransformer.create(ca);
        ch.pwSource = new BlockDataBuffer();
        ch.dopplerOverlay = new SettingsPacketBuilder();
        ch.scanConverter = new AveragingFilter(1);
        MasterCompounder master = new MasterCompounder();
        // Each factor is 770000 divided by the matching gain. For gains 4e7, 2e7, 1.333e7 and 1e7
        // that gives about 0.01925, 0.0385, 0.05775 and 0.077.
        float[] t = new float[4];
        for (int i = 0; i < 4; i++) {
            t[i] = (float) (770000.0d / params.gains[i]);
        }
        float t1 = 7.0f;
        MultiBandProcessor mtb = new MultiBandProcessor(params.width, params.height, params.startX, params.startY, t1, t, 0.4f);
        // mtb2 takes the 256 width used for B and BM. Every other mode falls back to the default
        // mtb, which is sized by params.width (128).
        MultiBandProcessor mtb2 = new MultiBandProcessor(mode.baseFreq, params.height, params.startX, params.startY, t1, t, 0.4f);
        // Modes without their own registration use mtb. Only B and BM are mapped to mtb2 below.
        master.registerDefault(mtb);
        master.register(mtb2, Setting.ScanMode.MODE_B.toString());
        master.register(mtb2, Setting.ScanMode.MODE_BM.toString());
        ch.processor = master;
        // The finished frame processor becomes the profile of the built config, so every frame
        // decoded for this id passes through the splitter and compounder set up above.
        s.profile = ch;
        return s;
    }

    static class GainProfile implements GainFunction {
        @Override // app.probe.GainFunction
        public float gainAt(int row, int col) {
            if (col == 144) {
                return 7.0f;
            }
            return col == 160 ? -7.0f : 0.0f;
        }
    }

    static class SectorSplitter extends ModeTable2 {
        SectorSplitter() {
        }

        @Override // app.probe.ModeTable2
        public String[] names() {
            // Adds nothing; it returns the mode names that the parent class keeps.
            return super.names();
        }

        @Override // app.probe.ModeTable2
        public Map fetchFrame(byte[] frameData, String modeName) {
            Map<String, Object> output = new HashMap<>();
            if (modeName.equals(Setting.ScanMode.MODE_B.toString()) || modeName.equals(Setting.ScanMode.MODE_BM.toString())) {
                // This needs 257 blocks, that is, a length from 131584 to 132095. The first 256
                // blocks (131072 bytes) are B data and the next 512 bytes are needle data. Any
                // bytes after that are dropped.
                if (frameData.length / 512 != 257) {
                    return null;
                }
                byte[] bData = new byte[131072];
                byte[] needleData = new byte[512];
                System.arraycopy(frameData, 0, bData, 0, 131072);
                System.arraycopy(frameData, 131072, needleData, 0, 512);

                output.put("b_data", bData);
                Map<String, Object> miscs = new HashMap<>();
                // Needle data is nested under a "miscs" map, while the other modes put suffix_data
                // at the top level.
                miscs.put("needle_data", needleData);
                output.put("miscs", miscs);
            } else {
                // Both 160 and 161 blocks are accepted, a length from 81920 to 82943. The 65536 B
                // bytes plus 16384 suffix bytes take exactly 81920, so anything past that is
                // ignored.
                if (frameData.length / 512 != 160 && frameData.length / 512 != 161) {
                    return null;
                }
                byte[] bData = new byte[4096 * 16];
                byte[] suffixData = new byte[1024 * 16];
                System.arraycopy(frameData, 0, bData, 0, 65536);
                System.arraycopy(frameData, 65536, suffixData, 0, 16384);
                output.put("b_data", bData);
                output.put("suffix_data", suffixData);
            }
            return output;
        }
    }
}
