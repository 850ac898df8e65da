/*
 * Sets up the SL-7C device. The constructor derives the code and letter from the address string,
 * builds one probe node from a hard-coded profile, and then builds the pipeline over it; the order
 * matters because buildPipeline reads probes. buildProfile fills signal, channel, band and
 * harmonic settings and builds a named ProbeConfig2. If the built graph holds a compound view, it
 * switches that view's flag on, then attaches a FrameProcessor whose compounder chooses an
 * envelope processor by scan mode. createSession returns a new UltrasoundDevice with a freshly
 * built pipeline and an OffsetTable gain function; UwpDevice uses OffsetTable as well.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

class WhpDevice2 extends BaseDevice {

	WhpDevice2(String address) {
		// This parses the address the same way as UwpDevice but with the prefix "WHP". For "AB
		// CDEF", the letter is 'C' and the code is "WHPEF". With no space, the letter is the first
		// character and the code starts at index 2.
		int idx = address.indexOf(" ");
		code = ("WHP" + address.substring(idx + 3)).toUpperCase();
		model = "SL-7C";
		letter = address.charAt(idx + 1);
		this.name = address;
		String category = ProbeType.PROBE_WIFI + "." + getSuffix() + "." + ChainSlot.TRANS_DEFAULT;
		ProbeNode probe = createProbe(category);
		// probes is filled between createProbe, which never reads it, and buildPipeline, which
		// reads probes.get(0).
		probes = new ArrayList<>();
		probes.add(probe);
		pipeline = buildPipeline();
	}

	@Override
	public Channel createSession(MessageCodec cts) {
		UltrasoundDevice dev = new UltrasoundDevice(cts);
		// Each session gets its own newly built graph rather than the pipeline field.
		dev.setSettingsManager(ItemRegistry.forPipeline(buildPipeline()));
		ConfigHolder dataPipe = ProfileFactory.create();
		dataPipe.gainFunction = new OffsetTable();
		dev.setDataPipe(dataPipe);
		dev.device = this;
		return dev;
	}

	@Override
	protected MessageCodec createStatus() {
		// Each call returns a new CodecDefault; no attachSocket call is made here, unlike
		// UwpDevice.
		return new CodecDefault();
	}

	public NodeGraph buildPipeline() {
		// The list holds one probe, and only the first probe's config is attached to the
		// collector, under TRANS_DEFAULT.
		ScanItem ps = new BeamformerFrontEnd(false, false, probes, 0);
		ChainCollector collector = new ChainCollector();
		ps.addObserver(collector);
		collector.attach(((ProbeNode) probes.get(0)).config, ChainSlot.TRANS_DEFAULT.toString());

		LiveSwitch scan = new LiveSwitch(true, true, false);

		NodeGraph b = NodeGraph.fromNodes(new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(), extractId(this.name)), scan,
				ps);
		return b;
	}

	ProbeNode createProbe(String name) {

		// The profile name is the category plus "." plus DEFAULT. The ChainLinker attaches the
		// profile's config graph to the processor under that same DEFAULT key.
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
		radio.startY = GainUtil.convert(25.6f);
		radio.enabled = true;
		radio.clockMhz = 25.6f;
		radio.width = 128;
		radio.height = 512;

		// rate divided by each gain gives the delay: 4e7 / 20e6 = 2, / 13.333333e6 = 3, / 1e7 = 4,
		// and / 6.6666665e6 = 6. Each scale is ten times its delay (20, 30, 40, 60).
		radio.gains[0] = 20e6f;
		radio.gains[1] = 13.333333e6f;
		radio.gains[2] = 1e7f;
		radio.gains[3] = 6.6666665e6f;

		radio.levels[0] = 502;
		radio.levels[1] = 502;
		radio.levels[2] = 502;
		radio.levels[3] = 502;

		radio.scales[0] = 20;
		radio.scales[1] = 30;
		radio.scales[2] = 40;
		radio.scales[3] = 60;

		radio.rate = 4e7f;

		radio.delays[0] = 2;
		radio.delays[1] = 3;
		radio.delays[2] = 4;
		radio.delays[3] = 6;

		// phase table = build()
		LookupTableBuilder pb = new LookupTableBuilder(5);
		// The array returned by build() is stored as it is, so radio.values takes whatever length
		// build() produces.
		radio.values = pb.build();

		// ----------------------------
		// 2) exposure
		// ----------------------------
		BaseSettings.ChannelConfig ex = new BaseSettings.ChannelConfig();
		ex.mode = 0;
		ex.count = 2;

		// tx-0
		ex.harmonicOffCurves[0][0] = 6f;
		ex.harmonicOffCurves[0][1] = 12f;

		// tx-1
		ex.harmonicOffCurves[1][0] = 9f;
		ex.harmonicOffCurves[1][1] = 15f;

		// tx-2
		ex.harmonicOffCurves[2][0] = 12f;
		ex.harmonicOffCurves[2][1] = 20f;

		// tx-3
		ex.harmonicOffCurves[3][0] = 15f;
		ex.harmonicOffCurves[3][1] = 30f;

		ex.secondaryCount = 2;
		// tx-0
		ex.harmonicOnCurves[0][0] = 6f;
		ex.harmonicOnCurves[0][1] = 12f;

		// tx-1
		ex.harmonicOnCurves[1][0] = 9f;
		ex.harmonicOnCurves[1][1] = 15f;

		// tx-2
		ex.harmonicOnCurves[2][0] = 12f;
		ex.harmonicOnCurves[2][1] = 20f;

		// tx-3
		ex.harmonicOnCurves[3][0] = 15f;
		ex.harmonicOnCurves[3][1] = 25f;

		ex.threshold = 10.0f;
		ex.ratio = 13.2f;
		ex.selectMode = 3;
		ex.selectList[0] = 0;
		ex.selectList[1] = 7;
		ex.selectList[2] = -7;

		// ----------------------------
		// 3) buffers
		// ----------------------------
		BaseSettings.BandConfig b = new BaseSettings.BandConfig();
		b.focusStart = 0;
		b.rows = 4;
		b.points[0] = 6f;
		b.points[1] = 12f;
		b.points[2] = 20f;
		b.points[3] = 30f;

		b.offsetA = 10;
		b.scaleA = 16;
		// This is half the line count: 512 / 2 = 256.
		b.scaleB = radio.height / 2;

		b.scaleC = 16;
		b.scaleD = 64;
		// Eight binTable entries are filled below, matching this count.
		b.binCount = 8;

		// channels 1/0.8 = 1.25 MHz, 1.6Mhz, 3.2, 4.0, 2.5, 3.2, 4.0, 6.4
		b.binTable[0] = 1250;
		b.binTable[1] = 1600;
		b.binTable[2] = 3200;
		b.binTable[3] = 4000;
		b.binTable[4] = 2500;
		b.binTable[5] = 3200;
		b.binTable[6] = 4000;
		b.binTable[7] = 6400;

		b.speechLevel = 6.6666665f;
		b.stageCount = 16;

		// steering
		b.valueCount = 5;
		b.valueList[0] = 0;
		b.valueList[1] = 7;
		b.valueList[2] = 12;
		b.valueList[3] = -7;
		b.valueList[4] = -12;
		b.rowCount = 4;
		b.rowValues[0] = 6f;
		b.rowValues[1] = 12f;
		b.rowValues[2] = 20f;
		b.rowValues[3] = 30f;
		b.channelCount = 8;
		b.channelRanges[0] = 1250;
		b.channelRanges[1] = 2000;
		b.channelRanges[2] = 3200;
		b.channelRanges[3] = 4000;
		b.channelRanges[4] = 2500;
		b.channelRanges[5] = 4000;
		b.channelRanges[6] = 6400;
		b.channelRanges[7] = 8000;
		b.channelScale = 8; // alternating
		b.focusDepth = 6.6666665f;
		// Four samples entries follow, matching sampleCount.
		b.sampleCount = 4;
		b.samples[0] = 8f;
		b.samples[1] = 8f;
		b.samples[2] = 8f;
		b.samples[3] = 6.6666665f;

		// tapering
		b.pathCount = 5;
		b.pathAngles[0] = 0;
		b.pathAngles[1] = 7;
		b.pathAngles[2] = 12;
		b.pathAngles[3] = -7;
		b.pathAngles[4] = -12;
		b.depthCount = 3;
		b.weights[0] = 255;
		b.weights[1] = 128;
		b.weights[2] = 64;

		b.enabled = true;
		b.compressEnabled = true;

		// ----------------------------
		// 4) color (PW)
		// ----------------------------
		BaseSettings.HarmonicConfig c = new BaseSettings.HarmonicConfig();
		c.baseFreq = 256;
		c.harmonicFreq = 128;
		c.step = 32;
		c.pulseFreq = 128;
		c.powerStep = 32;

		// ----------------------------
		// 5) Assemble (개별 set 호출)
		// ----------------------------
		BaseSettings config = new ProfileBuilder();
		config.signal = radio;
		config.signalEnabled = true;

		config.channel = ex;
		config.extended = true;

		config.band = b;
		config.main = true;

		config.harmonic = c;
		config.noiseFlag = true;

		// ----------------------------
		// 6) Build named setting
		// ----------------------------
		ProbeConfig2 parm = config.build(name);
		// set probe2d visible
		ScanItem probe2d = (ScanItem) parm.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());
		if (probe2d != null && probe2d.resolveVisible() != null) {
			((CompoundScanItem) probe2d.resolveVisible()).setFlagAndNotify(true);
		}

		/*
		 *  6) profile
		 */
		FrameProcessor dp = new FrameProcessor();
		ModeTable2 md = new ModeTable2();
		// MODE_B and MODE_BM get 256 columns, matching c.baseFreq, which sizes md_pw. The
		// remaining modes use radio.width (128) with 32.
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
		// Setting enabled after configure(false, -1) guarantees that both factories below see it
		// as false.
		property.enabled = false;

		// spectrum source
		dp.spectrumSource = CompounderFactory.create(property);

		// color source
		dp.colorSource = SignalTransformer.create(property);
		dp.pwSource = new BlockDataBuffer();

		// The doppler overlay is a SettingsPacketBuilder here, whereas UwpDevice uses a
		// FrameEncoder.
		dp.dopplerOverlay = new SettingsPacketBuilder();
		dp.scanConverter = new AveragingFilter(1);

		// --- B(2D) + PW(m) 통합 ---
		MasterCompounder cp = new MasterCompounder();

		// ---------- B mode (2D) ----------

		// [B] gain table: 770000 / tx frequency
		float[] gainTable_b = new float[4];
		for (int r = 0; r < gainTable_b.length; r++) {
		    // 770000 divided by each gain gives 0.0385, 0.05775, 0.077 and about 0.1155. Both
		    // processors share this array.
		    gainTable_b[r] = (float) (770000.0 / radio.gains[r]);
		}

		// [B] 엔벨롭 추출기
		MultiBandProcessor md_b = new MultiBandProcessor(
				radio.width,     // 샘플(열) 개수
				radio.height,     // 스캔 라인 개수
				radio.startX,
				radio.startY,
				7.0f,                // ds
				gainTable_b,
				0.5F
		);

		// [PW] 엔벨롭 추출기
		MultiBandProcessor md_pw = new MultiBandProcessor(
				c.baseFreq,     // 샘플(열) 개수
				radio.height,     // 스캔 라인 개수
				radio.startX,
				radio.startY,
				7.0f,                // ds
				gainTable_b,
				0.5F
		);

		// 2모드 동시 구동: DEFAULT=B, REQ_MODE='m'→ PW
		cp.registerDefault(md_b);// DEFAULT(= 'B' 또는 기존 동작) 등록
		// Both MODE_B and MODE_BM are mapped to md_pw, which sizes its columns by c.baseFreq
		// (256) instead of beamCount (128). md_b is reached only through the default entry.
		cp.register(md_pw, Setting.ScanMode.MODE_B.toString());// 'B' 요청일 때 사용
		cp.register(md_pw, Setting.ScanMode.MODE_BM.toString());// B-m 요청일 때 사용

		// The compounder becomes the frame processor's stage, and the frame processor is stored on
		// the profile, so the returned ProbeConfig2 carries both.
		dp.processor = cp;
		parm.profile = dp;

		return parm;
	}

	/**
	 * This gain function is given to the data pipe by createSession in both this class and
	 * UwpDevice. It holds no fields, so separate instances behave identically.
	 */
	static class OffsetTable implements GainFunction {
        @Override
		public float gainAt(int roll, int sht) {
			// roll is ignored. Only sht 144 and 160 give a nonzero value, +7 and -7, matching the
			// magnitudes in ex.selectList.
			if (sht == 144) return 7;
			else if (sht == 160) return -7;
			// Every other sht value, negatives included, gives 0.
			return 0;
		}

	}

}
