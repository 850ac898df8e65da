package app.probe;

import java.util.ArrayList;
import java.util.List;

/**
 * Wi-Fi probe device holding a single probe node. Its profile and processing chain are all built
 * in buildProfile.
 */
class WhpDevice2 extends BaseDevice {

	WhpDevice2(String address) {
		// The address must contain a space. type is the character right after it, and the name
		// takes everything from two characters past it. For "ab X:12", idx is 2, type is 'X' and
		// the name is "WHP12". With no space, idx is -1, so type is charAt(0) and the name starts
		// at index 2.
		int idx = address.indexOf(" ");
		name = ("WHP" + address.substring(idx + 3)).toUpperCase();
		model = "SL-7C";
		type = address.charAt(idx + 1);
		this.address = address;
		String category = ProbeType.PROBE_WIFI + "." + sessionTag() + "." + ChainSlot.TRANS_DEFAULT;
		ProbeNode probe = createProbe(category);
		// items must be filled before buildPipeline runs, because buildPipeline reads items.get(0)
		// as a ProbeNode.
		items = new ArrayList<>();
		items.add(probe);
		pipeline = buildPipeline();
	}

	@Override
	public Channel createConnection(MessageCodec cts) {
		UltrasoundDevice dev = new UltrasoundDevice(cts);
		// The settings manager gets a freshly built graph rather than the pipeline field, so each
		// connection works on its own node instances.
		dev.setSettingsManager(ItemRegistry.forPipeline(buildPipeline()));
		ConfigHolder dataPipe = ProfileFactory.create();
		dataPipe.gainFunction = new OffsetTable();
		dev.setDataPipe(dataPipe);
		dev.owner = this;
		return dev;
	}

	@Override
	protected MessageCodec createFrameCodec() {
		return new CodecDefault();
	}

	public NodeGraph buildPipeline() {
		ScanItem ps = new BeamformerFrontEnd(false, false, items, 0);
		ChainCollector collector = new ChainCollector();
		ps.addObserver(collector);
		// Expects a ProbeNode at index 0 of items. An empty list throws IndexOutOfBoundsException,
		// and another type throws ClassCastException.
		collector.attach(((ProbeNode) items.get(0)).config, ChainSlot.TRANS_DEFAULT.toString());

		LiveSwitch scan = new LiveSwitch(true, true, false);

		NodeGraph b = NodeGraph.fromNodes(new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(), extractId(address)), scan,
				ps);
		return b;
	}

	ProbeNode createProbe(String name) {

		// The profile name is the probe name with the DEFAULT scan mode appended after a dot.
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
		radio.delayUnit = GainUtil.convert(25.6f);
		radio.enabled = true;
		radio.frequencyMhz = 25.6f;
		radio.beamCount = 128;
		radio.lineCount = 512;

		// Each tx frequency here equals maxFrequency / harmonicFactors[i], e.g. 4e7 / 3 ≈
		// 13.333333e6. The txRates are ten times the same factors, e.g. 3 → 30.
		radio.txFrequencies[0] = 20e6f;
		radio.txFrequencies[1] = 13.333333e6f;
		radio.txFrequencies[2] = 1e7f;
		radio.txFrequencies[3] = 6.6666665e6f;

		radio.pulseCounts[0] = 502;
		radio.pulseCounts[1] = 502;
		radio.pulseCounts[2] = 502;
		radio.pulseCounts[3] = 502;

		radio.txRates[0] = 20;
		radio.txRates[1] = 30;
		radio.txRates[2] = 40;
		radio.txRates[3] = 60;

		radio.maxFrequency = 4e7f;

		radio.harmonicFactors[0] = 2;
		radio.harmonicFactors[1] = 3;
		radio.harmonicFactors[2] = 4;
		radio.harmonicFactors[3] = 6;

		// phase table = build()
		LookupTableBuilder pb = new LookupTableBuilder(5);
		radio.phaseTable = pb.build();

		// ----------------------------
		// 2) exposure
		// ----------------------------
		ImageConfig.ExposureSettings ex = new ImageConfig.ExposureSettings();
		ex.firstMode = 0;
		ex.txCount = 2;

		// tx-0
		ex.gainTableA[0][0] = 6f;
		ex.gainTableA[0][1] = 12f;

		// tx-1
		ex.gainTableA[1][0] = 9f;
		ex.gainTableA[1][1] = 15f;

		// tx-2
		ex.gainTableA[2][0] = 12f;
		ex.gainTableA[2][1] = 20f;

		// tx-3
		ex.gainTableA[3][0] = 15f;
		ex.gainTableA[3][1] = 30f;

		ex.rowCount = 2;
		// tx-0
		ex.gainTableB[0][0] = 6f;
		ex.gainTableB[0][1] = 12f;

		// tx-1
		ex.gainTableB[1][0] = 9f;
		ex.gainTableB[1][1] = 15f;

		// tx-2
		ex.gainTableB[2][0] = 12f;
		ex.gainTableB[2][1] = 20f;

		// tx-3
		ex.gainTableB[3][0] = 15f;
		ex.gainTableB[3][1] = 25f;

		ex.exposure = 10.0f;
		ex.maxGain = 13.2f;
		ex.steps = 3;
		ex.offsets[0] = 0;
		ex.offsets[1] = 7;
		ex.offsets[2] = -7;

		// ----------------------------
		// 3) buffers
		// ----------------------------
		ImageConfig.BufferParams b = new ImageConfig.BufferParams();
		b.offset = 0;
		b.depth = 4;
		b.levels[0] = 6f;
		b.levels[1] = 12f;
		b.levels[2] = 20f;
		b.levels[3] = 30f;

		b.blockSize = 10;
		b.stride = 16;
		// 512 / 2 = 256.
		b.width = radio.lineCount / 2;

		b.blockCount = 16;
		b.sampleCount = 64;
		b.channelCount = 8;

		// channels 1/0.8 = 1.25 MHz, 1.6Mhz, 3.2, 4.0, 2.5, 3.2, 4.0, 6.4
		b.frequencies[0] = 1250;
		b.frequencies[1] = 1600;
		b.frequencies[2] = 3200;
		b.frequencies[3] = 4000;
		b.frequencies[4] = 2500;
		b.frequencies[5] = 3200;
		b.frequencies[6] = 4000;
		b.frequencies[7] = 6400;

		b.pulseRate = 6.6666665f;
		b.depthBlock = 16;

		// steering
		b.steerCount = 5;
		b.angles[0] = 0;
		b.angles[1] = 7;
		b.angles[2] = 12;
		b.angles[3] = -7;
		b.angles[4] = -12;
		b.sectorCount = 4;
		b.weights[0] = 6f;
		b.weights[1] = 12f;
		b.weights[2] = 20f;
		b.weights[3] = 30f;
		b.bandCount = 8;
		b.bandFrequencies[0] = 1250;
		b.bandFrequencies[1] = 2000;
		b.bandFrequencies[2] = 3200;
		b.bandFrequencies[3] = 4000;
		b.bandFrequencies[4] = 2500;
		b.bandFrequencies[5] = 4000;
		b.bandFrequencies[6] = 6400;
		b.bandFrequencies[7] = 8000;
		b.altCount = 8; // alternating
		b.altRate = 6.6666665f;
		b.altLevels = 4;
		b.altWeights[0] = 8f;
		b.altWeights[1] = 8f;
		b.altWeights[2] = 8f;
		b.altWeights[3] = 6.6666665f;

		// tapering
		b.tapCount = 5;
		b.tapOffsets[0] = 0;
		b.tapOffsets[1] = 7;
		b.tapOffsets[2] = 12;
		b.tapOffsets[3] = -7;
		b.tapOffsets[4] = -12;
		b.windowCount = 3;
		b.windowSizes[0] = 255;
		b.windowSizes[1] = 128;
		b.windowSizes[2] = 64;

		b.enabledFlag = true;
		b.activeFlag = true;

		// ----------------------------
		// 4) color (PW)
		// ----------------------------
		ImageConfig.ColorSettings c = new ImageConfig.ColorSettings();
		c.sampleCount = 256;
		c.lineCount = 128;
		c.stepSize = 32;
		c.rangeSize = 128;
		c.stepCount = 32;

		// ----------------------------
		// 5) Assemble (개별 set 호출)
		// ----------------------------
		ImageConfig config = new ImageConfig();
		config.radio = radio;
		config.radioSet = true;

		config.exposure = ex;
		config.exposureSet = true;

		config.buffers = b;
		config.buffersSet = true;

		config.colors = c;
		config.colorsSet = true;

		// ----------------------------
		// 6) Build named setting
		// ----------------------------
		ProbeConfig2 parm = config.build(name);
		// set probe2d visible
		ScanItem probe2d = (ScanItem) parm.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());
		// The COMPOUND node may be absent or have no visible target, and in both cases the flag is
		// left unset. A visible target that is not a CompoundScanItem throws ClassCastException.
		if (probe2d != null && probe2d.resolveVisible() != null) {
			((CompoundScanItem) probe2d.resolveVisible()).setFlagAndNotify(true);
		}

		/*
		 *  6) profile
		 */
		FrameProcessor dp = new FrameProcessor();
		ModeTable2 md = new ModeTable2();
		// B and BM use 256 with 0 in the last slot. BC, BP and BD use beamCount (128) with 32.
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

		dp.dopplerOverlay = new SettingsPacketBuilder();
		dp.scanConverter = new Buffers.AveragingFilter(1);

		// --- B(2D) + PW(m) 통합 ---
		MasterCompounder cp = new MasterCompounder();

		// ---------- B mode (2D) ----------

		// [B] gain table: 770000 / tx frequency
		float[] gainTable_b = new float[4];
		// The values run from 770000 / 20e6 = 0.0385 up to 770000 / 6.6666665e6 ≈ 0.1155 for the
		// lowest tx frequency. The same array instance is passed to both processors below.
		for (int r = 0; r < gainTable_b.length; r++) {
		    gainTable_b[r] = (float) (770000.0 / radio.txFrequencies[r]);
		}

		// [B] 엔벨롭 추출기
		MultiBandProcessor md_b = new MultiBandProcessor(
				radio.beamCount,     // 샘플(열) 개수
				radio.lineCount,     // 스캔 라인 개수
				radio.sampleRate,
				radio.delayUnit,
				7.0f,                // ds
				gainTable_b,
				0.5F
		);

		// [PW] 엔벨롭 추출기
		MultiBandProcessor md_pw = new MultiBandProcessor(
				c.sampleCount,     // 샘플(열) 개수
				radio.lineCount,     // 스캔 라인 개수
				radio.sampleRate,
				radio.delayUnit,
				7.0f,                // ds
				gainTable_b,
				0.5F
		);

		// 2모드 동시 구동: DEFAULT=B, REQ_MODE='m'→ PW
		cp.registerDefault(md_b);// DEFAULT(= 'B' 또는 기존 동작) 등록
		// Both MODE_B and MODE_BM are mapped to md_pw, which sizes its columns by c.sampleCount
		// (256) instead of beamCount (128). md_b is reached only through the default entry.
		cp.register(md_pw, Setting.ScanMode.MODE_B.toString());// 'B' 요청일 때 사용
		cp.register(md_pw, Setting.ScanMode.MODE_BM.toString());// B-m 요청일 때 사용

		dp.processor = cp;
		parm.profile = dp;

		return parm;
	}

	static class OffsetTable implements GainFunction {
        @Override
		public float gainAt(int roll, int sht) {
			// roll is ignored. Only sht 144 and 160 give a nonzero value, +7 and -7, matching the
			// magnitudes in ex.offsets.
			if (sht == 144) return 7;
			else if (sht == 160) return -7;
			return 0;
		}

	}

}
