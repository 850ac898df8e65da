package app.probe;

import java.util.ArrayList;
import java.util.List;

/**
 * Same layout as WhpDevice2, but with a different radio table, its own frame codec and a narrower
 * mode registration.
 */
class UwpDevice extends BaseDevice {

	UwpDevice(String address) {
		// Parses the address the same way as WhpDevice2. type is the character after the first
		// space, and the name starts two characters past it, prefixed with "UWP".
		int idx = address.indexOf(" ");
		name = ("UWP" + address.substring(idx + 3)).toUpperCase();
		model = "UW-1C";
		type = address.charAt(idx + 1);
		this.address = address;
		String category = ProbeType.PROBE_WIFI + "." + sessionTag() + "." + ChainSlot.TRANS_DEFAULT;
		ProbeNode probe = createProbe(category);
		items = new ArrayList<>();
		items.add(probe);
		pipeline = buildPipeline();
	}

	@Override
	public Channel createConnection(MessageCodec cts) {
		UltrasoundDevice dev = new UltrasoundDevice(cts);
		// Each connection gets a newly built pipeline graph, separate from the pipeline field.
		dev.setSettingsManager(ItemRegistry.forPipeline(buildPipeline()));
		ConfigHolder dataPipe = ConfigFactory.create();
		dataPipe.gainFunction = new Sl6cDevice.OffsetTable();
		dev.setDataPipe(dataPipe);
		dev.owner = this;
		return dev;
	}

	@Override
	public MessageCodec createFrameCodec() {
		// Every call creates a new codec with its own PresetTable.
		ProbeSession2 codec = new ProbeSession2();
		codec.attachSocket(new PresetTable());
		return codec;
	}

	public NodeGraph buildPipeline() {
		ScanItem ps = new ControlledSequence(false, false, items, 0);
		ChainCollector collector = new ChainCollector();
		ps.addObserver(collector);
		collector.attach(((ProbeNode) items.get(0)).config, ChainSlot.TRANS_DEFAULT.toString());

		ToggleSetting scan = new ToggleSetting(true, true, false);

		NodeGraph b = NodeGraph.fromNodes(new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(), extractId(address)), scan,
				ps);
		return b;
	}

	ProbeNode createProbe(String name) {

		ProbeConfig2 cfg = buildProfile(name + "." + ProbeConfig2.ScanMode.DEFAULT);
		NodeGraph probe = cfg.config;

		List<ProbeConfig2> parms = new ArrayList<>();
		parms.add(cfg);
		ScanItem ps = new PwData(false, false, parms, false);

		ChainLinker cc = new ChainLinker();
		cc.link(probe, ProbeConfig2.ScanMode.DEFAULT.toString());
		ps.addObserver(cc);

		NodeGraph b = NodeGraph.fromNodes(ps);
		return new ProbeNode(name, b, cfg);
	}

	ProbeConfig2 buildProfile(String name) {

		// ----------------------------
		// 1) radio
		// ----------------------------
		ImageConfig.RadioParams radio = new ImageConfig.RadioParams();
		radio.sampleRate = 1e5f;
		radio.delayUnit  = GainUtil.convert(38.4f);
		radio.enabled       = true;
		radio.frequencyMhz  = 38.4f;
		radio.beamCount    = 128;
		radio.lineCount    = 512;

		radio.txFrequencies[0] = 20e6f;
		radio.txFrequencies[1] = 10e6f;
		radio.txFrequencies[2] = 6.6666665e6f;
		radio.txFrequencies[3] = 4e6f;

		radio.pulseCounts[0] = 502;
		radio.pulseCounts[1] = 502;
		radio.pulseCounts[2] = 502;
		radio.pulseCounts[3] = 502;

		radio.txRates[0] = 20;
		radio.txRates[1] = 40;
		radio.txRates[2] = 60;
		radio.txRates[3] = 100;
		radio.maxFrequency = 4e7f;

		radio.harmonicFactors[0] = 2;
		radio.harmonicFactors[1] = 4;
		radio.harmonicFactors[2] = 6;
		radio.harmonicFactors[3] = 8;

		// phase table copied from build()
		LookupTableBuilder pb = new LookupTableBuilder(5);
		// arraycopy needs at least 256 entries both in the built table and in radio.phaseTable,
		// otherwise it throws ArrayIndexOutOfBoundsException. radio.phaseTable keeps its own array
		// here instead of taking the built one.
		int[] tmp = pb.build();
		System.arraycopy(tmp, 0, radio.phaseTable, 0, 256);

		// ----------------------------
		// 2) exposure
		// ----------------------------
		ImageConfig.ExposureSettings ex = new ImageConfig.ExposureSettings();
		ex.firstMode = 0;
		ex.txCount = 2;

		// tx-0
		ex.gainTableA[0][0] = 6f;
		ex.gainTableA[0][1] = 15f;

		// tx-1
		ex.gainTableA[1][0] = 9f;
		ex.gainTableA[1][1] = 20f;

		// tx-2
		ex.gainTableA[2][0] = 12f;
		ex.gainTableA[2][1] = 25f;

		// tx-3
		ex.gainTableA[3][0] = 15f;
		ex.gainTableA[3][1] = 30f;

		ex.rowCount = 2;
		// tx-0
		ex.gainTableB[0][0] = 4f;
		ex.gainTableB[0][1] = 9f;

		// tx-1
		ex.gainTableB[1][0] = 9f;
		ex.gainTableB[1][1] = 15f;

		// tx-2
		ex.gainTableB[2][0] = 9f;
		ex.gainTableB[2][1] = 20f;

		// tx-3
		ex.gainTableB[3][0] = 12f;
		ex.gainTableB[3][1] = 25f;

		ex.exposure = 7.5f;
		ex.maxGain = 10;
		ex.steps = 3;
		ex.offsets[0] = 0;  ex.offsets[1] = 7;  ex.offsets[2] = -7;

		// ----------------------------
		// 3) buffers
		// ----------------------------
		ImageConfig.BufferParams b = new ImageConfig.BufferParams();
		b.offset = 0;
		b.depth = 4;
		b.levels[0]=6f; b.levels[1]=12f; b.levels[2]=20f; b.levels[3]=25f;

		b.blockSize = 10;
		b.stride = 16;
		// 512 / 2 = 256.
		b.width = radio.lineCount / 2;

		b.blockCount = 16;
		b.sampleCount = 64;
		// Four channels, matching the four frequencies set below. bandCount stays at 8.
		b.channelCount = 4;

		// 1.25M, 2M, 3.2M, 4M
		b.frequencies[0] = 1250;  b.frequencies[1] = 2000;
		b.frequencies[2] = 3200;  b.frequencies[3] = 4000;

		b.pulseRate = 6.6666665f;
		b.depthBlock = 16;

		// steering
		b.steerCount = 5;
		b.angles[0]=0; b.angles[1]=7; b.angles[2]=12;
		b.angles[3]=-7; b.angles[4]=-12;
		b.sectorCount = 4;
		b.weights[0]=6f; b.weights[1]=12f; b.weights[2]=20f; b.weights[3]=25f;

		// channel frequencies
		b.bandCount = 8;
		b.bandFrequencies[0]=1250;b.bandFrequencies[1]=2000;b.bandFrequencies[2]=3200;b.bandFrequencies[3]=4000;
		b.bandFrequencies[4]=2500;b.bandFrequencies[5]=4000;b.bandFrequencies[6]=6400;b.bandFrequencies[7]=8000;

		// alternating
		b.altCount = 8;
		b.altRate = 6.6666665f;

		// tapering
		b.tapCount = 5;
		b.tapOffsets[0]=0; b.tapOffsets[1]=7; b.tapOffsets[2]=12;
		b.tapOffsets[3]=-7; b.tapOffsets[4]=-12;
		b.windowCount = 3;
		b.windowSizes[0]=255; b.windowSizes[1]=128; b.windowSizes[2]=64;

		b.enabledFlag = true;
		b.activeFlag  = true;

		// ----------------------------
		// 4) color (PW)
		// ----------------------------
		ImageConfig.ColorSettings c = new ImageConfig.ColorSettings();
		c.sampleCount = 256;
		c.lineCount   = 128;
		c.stepSize    = 32;
		c.rangeSize   = 128;
		c.stepCount   = 32;

		// ----------------------------
		// 5) Assemble (개별 set 호출)
		ProfileBuilder config = new ProfileBuilder();
		config.radio = radio;     config.radioSet = true;
		config.exposure = ex;     config.exposureSet = true;
		config.buffers = b;       config.buffersSet = true;
		config.colors = c;     config.colorsSet = true;

		// ----------------------------
		// 6) Build named setting
		// ----------------------------
		ProbeConfig2 parm = config.buildNamed(name);

		/*
		 *  6) profile
		 */
		FrameProcessor dp = new FrameBuilder2();
		ModeTable md = new ModeTable();
		// Same mode layout as WhpDevice2: 256 with 0 for B and BM, and beamCount (128) with 32 for
		// BC, BP and BD.
		md.add(Setting.ScanMode.MODE_B.toString(), radio.lineCount, 256, 0); // b mode, pwline, samples
		md.add(Setting.ScanMode.MODE_BM.toString(), radio.lineCount, 256, 0); // sync with b
		md.add(Setting.ScanMode.MODE_BC.toString(), radio.lineCount, radio.beamCount, 32);
		md.add(Setting.ScanMode.MODE_BP.toString(), radio.lineCount, radio.beamCount, 32);
		md.add(Setting.ScanMode.MODE_BD.toString(), radio.lineCount, radio.beamCount, 32);

		dp.imageSource = md;

		LinkConfig property = new LinkConfig();
		property.width = 2;
		property.depth = 2;
		property.configure(false, -1);
		property.enabled = false;

		// spectrum source
		dp.spectrumSource = CompounderFactory.create(property);

		// color source
		dp.colorSource = SignalTransformer.create(property);
		dp.pwSource = new BlockDataBuffer();

		dp.dopplerOverlay = new FrameEncoder();
		dp.scanConverter = new Buffers.AveragingFilter(1);

		// --- B(2D) + PW(m) 통합 ---
		MasterCompounder cp = new MasterCompounder();

		// ---------- B mode (2D) ----------

		// [B] gain table: 770000 / tx frequency
		float[] gainTable_b = new float[4];
	    // 770000 / 20e6 = 0.0385, 770000 / 10e6 = 0.077, and 770000 / 4e6 = 0.1925 for the lowest
	    // frequency.
	    for (int r = 0; r < gainTable_b.length; ++r) {
	        gainTable_b[r] = (float)(770000.0 / radio.txFrequencies[r]);
	    }

		// [B] 엔벨롭 추출기
		MultiBandProcessor md_b = new MultiBandProcessor(
				radio.beamCount,     // 샘플(열) 개수
				radio.lineCount,     // 스캔 라인 개수
				radio.sampleRate,
				radio.delayUnit,
				7.0f,                // ds
				gainTable_b,
				1.0F
		);

		// [PW] 엔벨롭 추출기
		MultiBandProcessor md_pw = new MultiBandProcessor(
				c.sampleCount,     // 샘플(열) 개수
				radio.lineCount,     // 스캔 라인 개수
				radio.sampleRate,
				radio.delayUnit,
				7.0f,                // ds
				gainTable_b,
				1.0F
		);

		// DEFAULT=B, 'B' 요청일 때 PW 처리기 사용
		cp.registerDefault(md_b);// DEFAULT(= 'B' 또는 기존 동작) 등록
		// Only MODE_B is mapped to md_pw. MODE_BM has no entry here, unlike WhpDevice2, so it is
		// left to the default md_b. Both processors take 1.0 as their last argument, where
		// WhpDevice2 uses 0.5.
		cp.register(md_pw, Setting.ScanMode.MODE_B.toString());// 'B' 요청일 때 사용

		dp.processor = cp;
		parm.profile = dp;

		return parm;
	}

}
