/*
 * Describes a two-channel USB probe. The constructor parses the serial string, builds a TRANS_A
 * and a TRANS_B channel node, and stores them in probes. Each node comes from its own fixed
 * signal, channel and band blocks, plus a harmonic block for TRANS_A only, and a runtime
 * frame-processing profile. buildPipeline reads that list to compose the settings graph, so it can
 * run only after the list is filled. createSession calls it again, so each controller gets a fresh
 * sequence and collector over the same channel graphs, with a PulseGain response and a link back
 * to this descriptor.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

// Probe descriptor for the UX-8L. Builds two channel nodes (TRANS_A and
// TRANS_B) from the serial string and composes them into the settings graph.
class ProbeConfig extends BaseDevice {
	ProbeConfig(String serial) {
		// The serial must contain a space followed by at least three more characters, or substring
		// throws. For "P1 A-07x", cidx is 2, mod is "A" and sn is "07x", so code becomes "UXL07X".
		// With no space, cidx is -1 and parsing starts at the beginning of the string.
		int cidx = serial.indexOf(' ');
		String sn = serial.substring(cidx + 3);
		String mod = serial.substring(cidx + 1, cidx + 2);
		code = "UXL" + sn;
		code = code.toUpperCase();
		ProbeType probeType = ProbeType.PROBE_USB;
		model = "UX-8L";
		letter = mod.charAt(0);
		name = serial;
		// Channel node ids.
		String ndA = probeType + "." + getSuffix() + "." + ChainSlot.TRANS_A.toString();
		String ndB = probeType + "." + getSuffix() + "." + ChainSlot.TRANS_B.toString();
		ProbeNode chanA = createChannelA(ndA);
		ProbeNode chanB = createChannelB(ndB);
		// buildPipeline reads the channels by list index.
		probes = new ArrayList<ProbeNode>();
		probes.add(chanA);
		probes.add(chanB);
		// This must stay last because buildPipeline reads both probes and name, which are set
		// above.
		pipeline = buildPipeline();
	}

	// Creates the device controller with the settings registry, the
	// response configuration and this descriptor as its owner.
	@Override
	public Channel createSession(MessageCodec parent) {
		UltrasoundDevice drv = new UltrasoundDevice(parent);
		// A new graph is composed here rather than reusing the pipeline field, so the sequence,
		// collector and toggle are not shared with it or with other sessions.
		ItemRegistry reg = ItemRegistry.forPipeline(buildPipeline());
		drv.setSettingsManager(reg);

		ConfigHolder cfgS = UsbResponseFactory.create();
		cfgS.gainFunction = new PulseGain();
		drv.setDataPipe(cfgS);
		drv.device = this;

		return drv;
	}

	@Override
	public MessageCodec createStatus() {
		ProbeSession2 con = new ProbeSession2();
		UsbHandle conNet = new UsbHandle();
		con.attachSocket(conNet);
		return con;
	}

	// Wires the two channel nodes into a ControlledSequence and a
	// ChainCollector and returns the composed settings graph.
	public NodeGraph buildPipeline() {
		// The sequence and the collector both depend on probes holding TRANS_A at index 0 and
		// TRANS_B at index 1.
		ScanItem seq = new ControlledSequence(false, true, probes, 0);
		ChainCollector collector = new ChainCollector();
		seq.addObserver(collector);

		NodeGraph ps0 = ((ProbeNode) probes.get(0)).config;
		NodeGraph ps1 = ((ProbeNode) probes.get(1)).config;
		collector.attach(ps0, ChainSlot.TRANS_A.toString());
		collector.attach(ps1, ChainSlot.TRANS_B.toString());

		ToggleSetting swt = new ToggleSetting(true, true, false);
		// BaseDevice.extractId(name) gives the channel set its id from the full serial string
		// stored in name.
		return NodeGraph.fromNodes(new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(), BaseDevice.extractId(name)), swt, seq);
	}

	// Configuration of the TRANS_A channel.
	ProbeConfig2 buildLowFreqConfig(String ndBase) {
		// Signal config.
		BaseSettings.SignalConfig sCfg = new BaseSettings.SignalConfig();
		sCfg.startX = 1.0E5f;
		// The low channel converts 14.4f here, which is not its clockMhz of 19.2f. The high
		// channel uses one value for both.
		sCfg.startY = GainUtil.convert(14.4f);
		sCfg.enabled = true;
		sCfg.clockMhz = 19.2f;
		sCfg.width = 192;
		sCfg.height = 512;
		// These gains also feed the scans array further down, where each entry becomes 770000
		// divided by the gain.
		sCfg.gains[0] = 4.0E7f;
		sCfg.gains[1] = 2.0E7f;
		sCfg.gains[2] = 4.0E7f / 3.0f;
		sCfg.gains[3] = 1.0E7f;
		sCfg.levels[0] = 502;
		sCfg.levels[1] = 502;
		sCfg.levels[2] = 502;
		sCfg.levels[3] = 502;
		sCfg.scales[0] = 10;
		sCfg.scales[1] = 20;
		sCfg.scales[2] = 30;
		sCfg.scales[3] = 40;
		sCfg.rate = 8.0E7f;
		sCfg.delays[0] = 2;
		sCfg.delays[1] = 4;
		sCfg.delays[2] = 6;
		sCfg.delays[3] = 8;
		LookupTableBuilder syncBuilder = new LookupTableBuilder(5);
		sCfg.values = syncBuilder.build();

		// Channel config.
		BaseSettings.ChannelConfig cCfg = new BaseSettings.ChannelConfig();
		cCfg.mode = 0;
		cCfg.count = 1;
		// The values 3, 6, 12 and 20 also appear as bCfg.points and bCfg.rowValues, but they are
		// separate literals, so each copy must be changed on its own.
		cCfg.harmonicOffCurves[0][0] = 3.0f;
		cCfg.harmonicOffCurves[1][0] = 6.0f;
		cCfg.harmonicOffCurves[2][0] = 12.0f;
		cCfg.harmonicOffCurves[3][0] = 20.0f;
		cCfg.secondaryCount = 1;
		cCfg.harmonicOnCurves[0][0] = 3.0f;
		cCfg.harmonicOnCurves[1][0] = 6.0f;
		cCfg.harmonicOnCurves[2][0] = 12.0f;
		cCfg.harmonicOnCurves[3][0] = 20.0f;
		cCfg.threshold = 16.0f;
		cCfg.ratio = 20.0f;
		cCfg.selectMode = 3;
		// These match the ±7 offsets that PulseGain returns, but the two are set independently.
		cCfg.selectList[0] = 0;
		cCfg.selectList[1] = +7;
		cCfg.selectList[2] = -7;

		// Band config.
		BaseSettings.BandConfig bCfg = new BaseSettings.BandConfig();
		bCfg.focusStart = 0;
		// Each count in this block equals the number of entries written to its array right below
		// it: 4 points, 4 bins, 5 values, 4 rows, 8 ranges, 4 samples, 5 angles and 3 weights.
		// Keep them in step when adding entries.
		bCfg.rows = 4;
		bCfg.points[0] = 3.0f;
		bCfg.points[1] = 6.0f;
		bCfg.points[2] = 12.0f;
		bCfg.points[3] = 20.0f;
		bCfg.offsetA = 10;
		bCfg.scaleA = 16;
		// With a height of 512 this makes scaleB 256.
		bCfg.scaleB = sCfg.height / 2;
		bCfg.scaleC = 16;
		bCfg.scaleD = 64;
		bCfg.binCount = 4;
		bCfg.binTable[0] = 1600;
		bCfg.binTable[1] = 3200;
		bCfg.binTable[2] = 4000;
		bCfg.binTable[3] = 6400;
		bCfg.speechLevel = 10.0f;
		bCfg.filterOrder = 4;
		bCfg.filterWeights[0] = 13.0f;
		bCfg.filterWeights[1] = 10.0f;
		bCfg.filterWeights[2] = 10.0f;
		bCfg.filterWeights[3] = 10.0f;
		bCfg.stageCount = 16;
		bCfg.valueCount = 5;
		bCfg.valueList[0] = 0;
		bCfg.valueList[1] = +7;
		bCfg.valueList[2] = +12;
		bCfg.valueList[3] = -7;
		bCfg.valueList[4] = -12;
		bCfg.rowCount = 4;
		bCfg.rowValues[0] = 3.0f;
		bCfg.rowValues[1] = 6.0f;
		bCfg.rowValues[2] = 12.0f;
		bCfg.rowValues[3] = 20.0f;
		bCfg.channelCount = 8;
		bCfg.channelRanges[0] = 1250;
		bCfg.channelRanges[1] = 2000;
		bCfg.channelRanges[2] = 3200;
		bCfg.channelRanges[3] = 4000;
		bCfg.channelRanges[4] = 2500;
		bCfg.channelRanges[5] = 4000;
		bCfg.channelRanges[6] = 6400;
		bCfg.channelRanges[7] = 8000;
		bCfg.channelScale = 8;
		bCfg.focusDepth = 10.0f;
		bCfg.sampleCount = 4;
		bCfg.samples[0] = 13.0f;
		bCfg.samples[1] = 10.0f;
		bCfg.samples[2] = 10.0f;
		bCfg.samples[3] = 10.0f;
		bCfg.pathCount = 5;
		bCfg.pathAngles[0] = 0;
		bCfg.pathAngles[1] = +7;
		bCfg.pathAngles[2] = +12;
		bCfg.pathAngles[3] = -7;
		bCfg.pathAngles[4] = -12;
		bCfg.depthCount = 3;
		bCfg.weights[0] = 255;
		bCfg.weights[1] = 128;
		bCfg.weights[2] = 64;

		bCfg.enabled = true;
		bCfg.compressEnabled = true;

		// Harmonic config.
		BaseSettings.HarmonicConfig hCfg = new BaseSettings.HarmonicConfig();
		// baseFreq is reused further down as the first argument of the B-mode processor.
		hCfg.baseFreq = 192;
		hCfg.harmonicFreq = 192;
		hCfg.step = 32;
		hCfg.pulseFreq = 192;
		hCfg.powerStep = 32;

		// Assemble the blocks via ProfileBuilder.
		ProfileBuilder pb = new ProfileBuilder();
		pb.signal = sCfg;
		pb.signalEnabled = true;
		pb.channel = cCfg;
		pb.extended = true;
		pb.band = bCfg;
		pb.main = true;
		pb.harmonic = hCfg;
		pb.noiseFlag = true;
		// Every block and flag is assigned before build, because build is the step that turns them
		// into the channel's config graph.
		ProbeConfig2 cS = pb.build(ndBase);

		// Switch on the compound item's target, if there is one.
		ScanItem cpdIt = (ScanItem) cS.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());
		if (cpdIt != null && cpdIt.resolveVisible() != null) {
			CompoundScanItem cpI = (CompoundScanItem) cpdIt.resolveVisible();
			cpI.setFlagAndNotify(true);
		}

		// Runtime profile for this channel.
		FrameProcessor cP = new FrameProcessor();
		// Height 512, width 192.
		cP.imageSource = ModeTable2.create(sCfg.height, sCfg.width, 32);
		LinkConfig lr = new LinkConfig();
		lr.lanes = 2;
		lr.channels = 2;
		lr.configure(false, -1);
		// This assignment follows configure, so enabled ends false whatever configure did with it.
		lr.enabled = false;
		Stage cV = CompounderFactory.create(lr);
		cP.spectrumSource = cV;
		SignalTransformer drD = SignalTransformer.create(lr);
		cP.colorSource = drD;
		cP.pwSource = new BlockDataBuffer();
		FrameEncoder scR = new FrameEncoder();
		cP.dopplerOverlay = scR;
		// The low channel uses 1 here, and the high channel uses 0.
		AveragingFilter averager = new AveragingFilter(1);
		cP.scanConverter = averager;
		// Compounder with a default processor and one for B and BM modes.
		MasterCompounder cP0 = new MasterCompounder();
		float[] scans = new float[4];
		for (int i = 0; i < 4; i++) {
			// With gains of 4e7, 2e7, 4e7/3 and 1e7, this gives about 0.01925, 0.0385, 0.05775 and
			// 0.077.
			scans[i] = (float) (770000.0 / sCfg.gains[i]);
		}
		MultiBandProcessor cPA = new MultiBandProcessor(sCfg.width, sCfg.height,
				sCfg.startX, sCfg.startY, 7.0f, scans, 1.0f);
		// The first argument comes from hCfg.baseFreq rather than elementCount. Both are 192
		// now, but changing one does not change the other.
		MultiBandProcessor cPB = new MultiBandProcessor(hCfg.baseFreq, sCfg.height, sCfg.startX,
				sCfg.startY, 7.0f, scans, 1.0f);
		cP0.registerDefault(cPA);
		// Scan modes other than "mode_b" and "mode_bm" fall back to the default cPA.
		cP0.register(cPB, Setting.ScanMode.MODE_B.toString());
		cP0.register(cPB, Setting.ScanMode.MODE_BM.toString());
		cP.processor = cP0;

		cS.profile = cP;
		return cS;
	}

	// Configuration of the TRANS_B channel.
	ProbeConfig2 buildHighFreqConfig(String ndBase) {
		// Signal config.
		BaseSettings.SignalConfig sCfg = new BaseSettings.SignalConfig();
		sCfg.startX = 1.0E5f;
		// Unlike the low channel, startY is converted from the same 31.68f used as clockMhz.
		sCfg.startY = GainUtil.convert(31.68f);
		sCfg.enabled = true;
		sCfg.clockMhz = 31.68f;
		sCfg.width = 192;
		sCfg.height = 512;
		sCfg.gains[0] = 2.0E7f;
		sCfg.gains[1] = 1.0E7f;
		sCfg.gains[2] = 2.0E7f / 3.0f;
		// The int literal widens to 4.0E6f, so the fourth scan entry is 770000 / 4e6 = 0.1925.
		sCfg.gains[3] = 4000000;
		sCfg.levels[0] = 502;
		sCfg.levels[1] = 502;
		sCfg.levels[2] = 502;
		sCfg.levels[3] = 502;
		sCfg.scales[0] = 20;
		sCfg.scales[1] = 40;
		sCfg.scales[2] = 60;
		sCfg.scales[3] = 100;
		sCfg.rate = 4.0E7f;
		sCfg.delays[0] = 2;
		sCfg.delays[1] = 4;
		sCfg.delays[2] = 6;
		sCfg.delays[3] = 10;
		LookupTableBuilder syncBuilder = new LookupTableBuilder(5);
		sCfg.values = syncBuilder.build();

		// Channel config.
		BaseSettings.ChannelConfig cCfg = new BaseSettings.ChannelConfig();
		cCfg.mode = 0;
		cCfg.count = 1;
		cCfg.harmonicOffCurves[0][0] = 6.0f;
		cCfg.harmonicOffCurves[1][0] = 10.0f;
		cCfg.harmonicOffCurves[2][0] = 20.0f;
		cCfg.harmonicOffCurves[3][0] = 30.0f;
		// secondaryCount is 2 here, compared with 1 on TRANS_A, while both write only the first
		// column of each curve.
		cCfg.secondaryCount = 2;
		cCfg.harmonicOnCurves[0][0] = 6.0f;
		cCfg.harmonicOnCurves[1][0] = 10.0f;
		cCfg.harmonicOnCurves[2][0] = 20.0f;
		cCfg.harmonicOnCurves[3][0] = 30.0f;
		cCfg.threshold = 7.5f;
		cCfg.ratio = 10.0f;
		cCfg.selectMode = 3;
		cCfg.selectList[0] = 0;
		cCfg.selectList[1] = +7;
		cCfg.selectList[2] = -7;

		// Band config.
		BaseSettings.BandConfig bCfg = new BaseSettings.BandConfig();
		bCfg.focusStart = 0;
		bCfg.rows = 4;
		bCfg.points[0] = 10.0f;
		bCfg.points[1] = 15.0f;
		bCfg.points[2] = 25.0f;
		bCfg.points[3] = 35.0f;
		bCfg.offsetA = 10;
		bCfg.scaleA = 16;
		bCfg.scaleB = sCfg.height / 2;
		bCfg.scaleC = 16;
		bCfg.scaleD = 64;
		bCfg.binCount = 4;
		bCfg.binTable[0] = 1250;
		bCfg.binTable[1] = 2000;
		bCfg.binTable[2] = 3200;
		bCfg.binTable[3] = 4000;
		// filterOrder, filterWeights, sampleCount and samples are not set for this channel and
		// keep whatever BandConfig starts with.
		bCfg.speechLevel = 5.0f;
		bCfg.stageCount = 16;
		bCfg.valueCount = 5;
		bCfg.valueList[0] = 0;
		bCfg.valueList[1] = +7;
		bCfg.valueList[2] = +12;
		bCfg.valueList[3] = -7;
		bCfg.valueList[4] = -12;
		bCfg.rowCount = 4;
		bCfg.rowValues[0] = 10.0f;
		bCfg.rowValues[1] = 15.0f;
		bCfg.rowValues[2] = 25.0f;
		bCfg.rowValues[3] = 35.0f;
		bCfg.channelCount = 8;
		bCfg.channelRanges[0] = 1250;
		bCfg.channelRanges[1] = 2000;
		bCfg.channelRanges[2] = 3200;
		bCfg.channelRanges[3] = 4000;
		bCfg.channelRanges[4] = 2500;
		bCfg.channelRanges[5] = 4000;
		bCfg.channelRanges[6] = 6400;
		bCfg.channelRanges[7] = 8000;
		bCfg.channelScale = 8;
		bCfg.focusDepth = 5.0f;
		bCfg.pathCount = 5;
		bCfg.pathAngles[0] = 0;
		bCfg.pathAngles[1] = +7;
		bCfg.pathAngles[2] = +12;
		bCfg.pathAngles[3] = -7;
		bCfg.pathAngles[4] = -12;
		bCfg.depthCount = 3;
		bCfg.weights[0] = 255;
		bCfg.weights[1] = 128;
		bCfg.weights[2] = 64;
		bCfg.enabled = true;
		bCfg.compressEnabled = true;
		// No harmonic config for this channel.

		ProfileBuilder pb = new ProfileBuilder();
		pb.signal = sCfg;
		pb.signalEnabled = true;
		pb.channel = cCfg;
		pb.extended = true;
		pb.band = bCfg;
		pb.main = true;
		// pb.harmonic and pb.noiseFlag are left unset, so build gets no harmonic block for this
		// channel.
		ProbeConfig2 cS = pb.build(ndBase);

		// Switch on the compound item's target, if there is one.
		ScanItem cpdIt = (ScanItem) cS.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());
		if (cpdIt != null && cpdIt.resolveVisible() != null) {
			CompoundScanItem cpI = (CompoundScanItem) cpdIt.resolveVisible();
			cpI.setFlagAndNotify(true);
		}

		// Runtime profile for this channel.
		FrameProcessor cP = new FrameProcessor();
		cP.imageSource = ModeTable2.create(sCfg.height, sCfg.width, 32);
		// Only lanes is set, and configure, channels and enabled are not touched, unlike on
		// TRANS_A.
		LinkConfig lr = new LinkConfig();
		lr.lanes = 2;
		Stage cV = CompounderFactory.create(lr);
		cP.spectrumSource = cV;
		SignalTransformer drD = SignalTransformer.create(lr);
		cP.colorSource = drD;
		cP.pwSource = new BlockDataBuffer();
		FrameEncoder scR = new FrameEncoder();
		cP.dopplerOverlay = scR;
		AveragingFilter averager = new AveragingFilter(0);
		cP.scanConverter = averager;
		// Compounder with only a default processor.
		MasterCompounder cP0 = new MasterCompounder();
		float[] scans = new float[4];
		for (int i = 0; i < 4; i++) {
			// The scans come out as 0.0385, 0.077, 0.1155 and 0.1925.
			scans[i] = (float) (770000.0 / sCfg.gains[i]);
		}
		MultiBandProcessor cPA = new MultiBandProcessor(sCfg.width, sCfg.height,
				sCfg.startX, sCfg.startY, 7.0f, scans, 1.0f);
		// With no mode-specific entries, every scan mode, including B and BM, uses cPA.
		cP0.registerDefault(cPA);
		cP.processor = cP0;

		cS.profile = cP;
		return cS;
	}

	// TRANS_A channel node built from buildLowFreqConfig.
	ProbeNode createChannelA(String nodeId) {
		// This passes DEFAULT.toString() explicitly, while createChannelB relies on string
		// concatenation, which calls toString and gives the same id.
		ProbeConfig2 pC = buildLowFreqConfig(nodeId + "." + ProbeConfig2.ScanMode.DEFAULT.toString());
		NodeGraph ps = pC.config;
		List<ProbeConfig2> cL = new ArrayList<ProbeConfig2>();
		cL.add(pC);
		// The first flag is true for TRANS_A and false for TRANS_B. Otherwise the two channel
		// builders are the same.
		ScanItem gr = new ChainProcessor(true, false, cL, false);
		ChainLinker cI = new ChainLinker();
		// The linker maps the channel's config graph under the DEFAULT key and observes the
		// processor so it follows its changes.
		cI.attach(ps, ProbeConfig2.ScanMode.DEFAULT.toString());
		gr.addObserver(cI);
		NodeGraph sC = NodeGraph.fromNodes(gr);
		return new ProbeNode(nodeId, sC, pC);
	}

	// TRANS_B channel node built from buildHighFreqConfig.
	ProbeNode createChannelB(String nodeId) {
		ProbeConfig2 pC = buildHighFreqConfig(nodeId + "." + ProbeConfig2.ScanMode.DEFAULT);
		NodeGraph ps = pC.config;
		List<ProbeConfig2> cL = new ArrayList<ProbeConfig2>();
		cL.add(pC);
		ScanItem gr = new ChainProcessor(false, false, cL, false);
		ChainLinker cI = new ChainLinker();
		cI.attach(ps, ProbeConfig2.ScanMode.DEFAULT.toString());
		gr.addObserver(cI);
		NodeGraph sC = NodeGraph.fromNodes(gr);
		return new ProbeNode(nodeId, sC, pC);
	}

	// When bit 0x80 of the mode value is set, its low nibble selects a
	// gain offset: 1 gives +7, 3 gives -7, anything else 0.
	static class PulseGain implements GainFunction {
		@Override
		public float gainAt(int idx, int modeType) {
			// The idx argument is ignored. Masking keeps the test to bit 0x80 even for negative
			// input. For example, 0x81 gives +7, 0x93 gives -7 because bits 4 to 6 are ignored,
			// and 0x01 gives 0.
			if ((modeType & 0x80) > 0) {
				int t = modeType & 0x0f;
				if (t == 1) return 7.0f;
				if (t == 3) return -7.0f;
			}
			return 0.0f;
		}
	}
}
