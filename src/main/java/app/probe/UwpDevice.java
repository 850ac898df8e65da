/*
 * Sets up the UW-1C device, whose probe category starts with ProbeType.PROBE_WIFI. The constructor
 * derives the device code and letter from the address string, builds one probe node from a
 * hard-coded profile, and then builds the device pipeline over that probe. buildProfile fills
 * signal, channel, band and harmonic settings, turns them into a named ProbeConfig2, and attaches
 * a FrameProcessor whose compounder picks an envelope processor by scan mode. createSession and
 * createStatus return new objects on every call; each session gets a newly built pipeline graph
 * and WhpDevice2's OffsetTable as its gain function.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

class UwpDevice extends BaseDevice {

	UwpDevice(String address) {
		// idx is the first space. The letter is the character right after it, and the code takes
		// everything from two characters after it. For "AB CDEF", idx is 2, the letter is 'C' and
		// the code is "UWPEF". With no space, idx is -1, so the letter is the first character and
		// the code starts at index 2. An address too short for these offsets throws
		// StringIndexOutOfBoundsException.
		int idx = address.indexOf(" ");
		code = ("UWP" + address.substring(idx + 3)).toUpperCase();
		model = "UW-1C";
		letter = address.charAt(idx + 1);
		this.name = address;
		// This string names the probe node and is the prefix of its profile name; createProbe
		// appends "." plus ScanMode.DEFAULT.
		String category = ProbeType.PROBE_WIFI + "." + getSuffix() + "." + ChainSlot.TRANS_DEFAULT;
		ProbeNode probe = createProbe(category);
		// probes must be filled before buildPipeline runs, because buildPipeline reads
		// probes.get(0). createProbe never reads probes, so it can run first.
		probes = new ArrayList<>();
		probes.add(probe);
		pipeline = buildPipeline();
	}

	@Override
	public Channel createSession(MessageCodec cts) {
		UltrasoundDevice dev = new UltrasoundDevice(cts);
		// Each call builds a new graph through buildPipeline instead of reusing the pipeline field
		// set in the constructor.
		dev.setSettingsManager(ItemRegistry.forPipeline(buildPipeline()));
		ConfigHolder dataPipe = UsbResponseFactory.create();
		// The gain function comes from WhpDevice2, so this device reports the same +7 and -7
		// offsets for sht 144 and 160.
		dataPipe.gainFunction = new WhpDevice2.OffsetTable();
		dev.setDataPipe(dataPipe);
		dev.device = this;
		return dev;
	}

	@Override
	public MessageCodec createStatus() {
		ProbeSession2 codec = new ProbeSession2();
		// Each call makes a new codec with its own PresetTable attached.
		codec.attachSocket(new PresetTable());
		return codec;
	}

	public NodeGraph buildPipeline() {
		// The sequence receives the whole probe list, but the collector is wired only to the first
		// probe's config under the TRANS_DEFAULT key. That key matches the last part of the
		// category used in the constructor, and the list holds exactly one probe.
		ScanItem ps = new ControlledSequence(false, false, probes, 0);
		ChainCollector collector = new ChainCollector();
		ps.addObserver(collector);
		collector.attach(((ProbeNode) probes.get(0)).config, ChainSlot.TRANS_DEFAULT.toString());

		ToggleSetting scan = new ToggleSetting(true, true, false);

		// The graph has three nodes in this order: the channel set for module BM23 with the id
		// taken from this.name, the scan toggle, and the probe sequence.
		NodeGraph b = NodeGraph.fromNodes(new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(), extractId(this.name)), scan,
				ps);
		return b;
	}

	ProbeNode createProbe(String name) {

		// The profile name is the category plus "." plus DEFAULT. The ChainLinker ties the
		// profile's own config graph to the processor under the same DEFAULT key, and that
		// wrapping graph together with cfg makes up the ProbeNode.
		ProbeConfig2 cfg = buildProfile(name + "." + ProbeConfig2.ScanMode.DEFAULT);
		NodeGraph probe = cfg.config;

		List<ProbeConfig2> parms = new ArrayList<>();
		parms.add(cfg);
		ScanItem ps = new ChainProcessor(false, false, parms, false);

		ChainLinker cc = new ChainLinker();
		cc.attach(probe, ProbeConfig2.ScanMode.DEFAULT.toString());
		ps.addObserver(cc);

		NodeGraph b = NodeGraph.fromNodes(ps);
		return new ProbeNode(name, b, cfg);
	}

	ProbeConfig2 buildProfile(String name) {

		// ----------------------------
		// 1) radio
		// ----------------------------
		BaseSettings.SignalConfig radio = new BaseSettings.SignalConfig();
		radio.startX = 1e5f;
		radio.startY  = GainUtil.convert(38.4f);
		radio.enabled       = true;
		radio.clockMhz  = 38.4f;
		radio.width    = 128;
		radio.height    = 512;

		// The four gains fix the delays and scales set below. rate divided by each gain gives the
		// delay: 4e7 / 20e6 = 2, / 10e6 = 4, / 6.6666665e6 = 6, and / 4e6 = 10. Each scale is ten
		// times its delay.
		radio.gains[0] = 20e6f;
		radio.gains[1] = 10e6f;
		radio.gains[2] = 6.6666665e6f;
		radio.gains[3] = 4e6f;

		radio.levels[0] = 502;
		radio.levels[1] = 502;
		radio.levels[2] = 502;
		radio.levels[3] = 502;

		radio.scales[0] = 20;
		radio.scales[1] = 40;
		radio.scales[2] = 60;
		radio.scales[3] = 100;
		radio.rate = 4e7f;

		radio.delays[0] = 2;
		radio.delays[1] = 4;
		radio.delays[2] = 6;
		radio.delays[3] = 10;

		// phase table copied from build()
		LookupTableBuilder pb = new LookupTableBuilder(5);
		// arraycopy needs at least 256 entries both in the built table and in radio.values,
		// otherwise it throws ArrayIndexOutOfBoundsException. radio.values keeps its own array
		// here instead of taking the built one.
		int[] tmp = pb.build();
		System.arraycopy(tmp, 0, radio.values, 0, 256);

		// ----------------------------
		// 2) exposure
		// ----------------------------
		BaseSettings.ChannelConfig ex = new BaseSettings.ChannelConfig();
		ex.mode = 0;
		ex.count = 2;

		// tx-0
		ex.harmonicOffCurves[0][0] = 6f;
		ex.harmonicOffCurves[0][1] = 15f;

		// tx-1
		ex.harmonicOffCurves[1][0] = 9f;
		ex.harmonicOffCurves[1][1] = 20f;

		// tx-2
		ex.harmonicOffCurves[2][0] = 12f;
		ex.harmonicOffCurves[2][1] = 25f;

		// tx-3
		ex.harmonicOffCurves[3][0] = 15f;
		ex.harmonicOffCurves[3][1] = 30f;

		ex.secondaryCount = 2;
		// tx-0
		ex.harmonicOnCurves[0][0] = 4f;
		ex.harmonicOnCurves[0][1] = 9f;

		// tx-1
		ex.harmonicOnCurves[1][0] = 9f;
		ex.harmonicOnCurves[1][1] = 15f;

		// tx-2
		ex.harmonicOnCurves[2][0] = 9f;
		ex.harmonicOnCurves[2][1] = 20f;

		// tx-3
		ex.harmonicOnCurves[3][0] = 12f;
		ex.harmonicOnCurves[3][1] = 25f;

		ex.threshold = 7.5f;
		ex.ratio = 10;
		ex.selectMode = 3;
		ex.selectList[0] = 0;  ex.selectList[1] = 7;  ex.selectList[2] = -7;

		// ----------------------------
		// 3) buffers
		// ----------------------------
		BaseSettings.BandConfig b = new BaseSettings.BandConfig();
		b.focusStart = 0;
		b.rows = 4;
		b.points[0]=6f; b.points[1]=12f; b.points[2]=20f; b.points[3]=25f;

		b.offsetA = 10;
		b.scaleA = 16;
		// This is half the scan-line count: 512 / 2 = 256.
		b.scaleB = radio.height / 2;

		b.scaleC = 16;
		b.scaleD = 64;
		b.binCount = 4;

		// 1.25M, 2M, 3.2M, 4M
		b.binTable[0] = 1250;  b.binTable[1] = 2000;
		b.binTable[2] = 3200;  b.binTable[3] = 4000;

		b.speechLevel = 6.6666665f;
		b.stageCount = 16;

		// steering
		b.valueCount = 5;
		b.valueList[0]=0; b.valueList[1]=7; b.valueList[2]=12;
		b.valueList[3]=-7; b.valueList[4]=-12;
		b.rowCount = 4;
		b.rowValues[0]=6f; b.rowValues[1]=12f; b.rowValues[2]=20f; b.rowValues[3]=25f;

		// channel frequencies
		b.channelCount = 8;
		// Entries 0 to 3 equal binTable, and entries 4 to 7 are double those (1250 to 2500, 2000
		// to 4000, 3200 to 6400, 4000 to 8000).
		b.channelRanges[0]=1250;b.channelRanges[1]=2000;b.channelRanges[2]=3200;b.channelRanges[3]=4000;
		b.channelRanges[4]=2500;b.channelRanges[5]=4000;b.channelRanges[6]=6400;b.channelRanges[7]=8000;

		// alternating
		b.channelScale = 8;
		b.focusDepth = 6.6666665f;

		// tapering
		b.pathCount = 5;
		b.pathAngles[0]=0; b.pathAngles[1]=7; b.pathAngles[2]=12;
		b.pathAngles[3]=-7; b.pathAngles[4]=-12;
		b.depthCount = 3;
		b.weights[0]=255; b.weights[1]=128; b.weights[2]=64;

		b.enabled = true;
		b.compressEnabled  = true;

		// ----------------------------
		// 4) color (PW)
		// ----------------------------
		BaseSettings.HarmonicConfig c = new BaseSettings.HarmonicConfig();
		c.baseFreq = 256;
		c.harmonicFreq   = 128;
		c.step    = 32;
		c.pulseFreq   = 128;
		c.powerStep   = 32;

		// ----------------------------
		// 5) Assemble (개별 set 호출)
		ProfileBuilder config = new ProfileBuilder();
		config.signal = radio;     config.signalEnabled = true;
		config.channel = ex;     config.extended = true;
		config.band = b;       config.main = true;
		config.harmonic = c;     config.noiseFlag = true;

		// ----------------------------
		// 6) Build named setting
		// ----------------------------
		ProbeConfig2 parm = config.build(name);

		/*
		 *  6) profile
		 */
		FrameProcessor dp = new FrameProcessor();
		ModeTable2 md = new ModeTable2();
		// MODE_B and MODE_BM get 256 columns, the same as c.baseFreq, which sizes md_pw below. The
		// other three modes use radio.width (128) with 32 as the last argument.
		md.addMode(Setting.ScanMode.MODE_B.toString(), radio.height, 256, 0); // b mode, pwline, samples
		md.addMode(Setting.ScanMode.MODE_BM.toString(), radio.height, 256, 0); // sync with b
		md.addMode(Setting.ScanMode.MODE_BC.toString(), radio.height, radio.width, 32);
		md.addMode(Setting.ScanMode.MODE_BP.toString(), radio.height, radio.width, 32);
		md.addMode(Setting.ScanMode.MODE_BD.toString(), radio.height, radio.width, 32);

		dp.imageSource = md;

		LinkConfig property = new LinkConfig();
		property.lanes = 2;
		property.channels = 2;
		property.configure(false, -1);
		// enabled is assigned after configure(false, -1), so both factories below see enabled as
		// false, whatever configure left in it.
		property.enabled = false;

		// spectrum source
		dp.spectrumSource = CompounderFactory.create(property);

		// color source
		dp.colorSource = SignalTransformer.create(property);
		dp.pwSource = new BlockDataBuffer();

		dp.dopplerOverlay = new FrameEncoder();
		dp.scanConverter = new AveragingFilter(1);

		// --- B(2D) + PW(m) 통합 ---
		MasterCompounder cp = new MasterCompounder();

		// ---------- B mode (2D) ----------

		// [B] gain table: 770000 / tx frequency
		float[] gainTable_b = new float[4];
	    for (int r = 0; r < gainTable_b.length; ++r) {
	        // Dividing 770000 by each gain gives 0.0385, 0.077, about 0.1155 and 0.1925 for rows 0
	        // to 3. md_b and md_pw share this one array.
	        gainTable_b[r] = (float)(770000.0 / radio.gains[r]);
	    }

		// [B] 엔벨롭 추출기
		MultiBandProcessor md_b = new MultiBandProcessor(
				radio.width,     // 샘플(열) 개수
				radio.height,     // 스캔 라인 개수
				radio.startX,
				radio.startY,
				7.0f,                // ds
				gainTable_b,
				1.0F
		);

		// [PW] 엔벨롭 추출기
		MultiBandProcessor md_pw = new MultiBandProcessor(
				c.baseFreq,     // 샘플(열) 개수
				radio.height,     // 스캔 라인 개수
				radio.startX,
				radio.startY,
				7.0f,                // ds
				gainTable_b,
				1.0F
		);

		// DEFAULT=B, 'B' 요청일 때 PW 처리기 사용
		cp.registerDefault(md_b);// DEFAULT(= 'B' 또는 기존 동작) 등록
		// MODE_B and MODE_BM are mapped to md_pw, as in WhpDevice2. Both processors take 1.0 as
		// their last argument, where
		// WhpDevice2 uses 0.5.
		cp.register(md_pw, Setting.ScanMode.MODE_B.toString());// 'B' 요청일 때 사용
		cp.register(md_pw, Setting.ScanMode.MODE_BM.toString());

		dp.processor = cp;
		// The frame path hangs on the ProbeConfig2 built earlier, so the returned profile carries
		// both the settings graph and the processing chain.
		parm.profile = dp;

		return parm;
	}

}
