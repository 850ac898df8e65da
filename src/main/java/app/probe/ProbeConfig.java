package app.probe;

import java.util.ArrayList;
import java.util.List;

// Probe descriptor for the UX-8L. Builds two channel nodes (TRANS_A and
// TRANS_B) from the serial string and composes them into the settings graph.
class ProbeConfig extends DeviceBase {
	/**
	 * The serial is split at its first space: sn is everything from three characters after the
	 * space, and the model character is the one right after it. For "ABC X-1234", cidx is 3, sn is
	 * "1234" and mod is "X". With no space, cidx is -1, so mod is the first character and sn
	 * starts at index 2.
	 */
	ProbeConfig(String serial) {
		int cidx = serial.indexOf(' ');
		String sn = serial.substring(cidx + 3);
		String mod = serial.substring(cidx + 1, cidx + 2);
		id = "UXL" + sn;
		id = id.toUpperCase();
		ProbeType probeType = ProbeType.PROBE_USB;
		model = "UX-8L";
		aMod = mod.charAt(0);
		name = serial;
		// Channel node ids.
		String ndA = probeType + "." + getSerial() + "." + ChainSlot.TRANS_A.toString();
		String ndB = probeType + "." + getSerial() + "." + ChainSlot.TRANS_B.toString();
		ProbeNode chanA = createChannelA(ndA);
		ProbeNode chanB = createChannelB(ndB);
		// buildPipeline reads the channels by list index.
		probes = new ArrayList<ProbeNode>();
		// Order matters: buildPipeline attaches index 0 as TRANS_A and index 1 as TRANS_B.
		probes.add(chanA);
		probes.add(chanB);
		// This must run after probes holds both channels, because buildPipeline reads them.
		sC = buildPipeline();
	}

	// Creates the device controller with the settings registry, the
	// response configuration and this descriptor as its owner.
	@Override
	public ListController createSession(MessageCodec parent) {
		UltrasoundDevice drv = new UltrasoundDevice(parent);
		// Each call builds a new graph from the current probes list; sC is not reused here.
		ItemRegistry reg = ItemRegistry.forPipeline(buildPipeline());
		drv.setSettingsManager(reg);

		ConfigHolder cfgS = ResponseFactory.create();
		// The mode-dependent gain offset comes from PulseGain, defined below.
		cfgS.gainFn = new PulseGain();
		drv.setDataPipe(cfgS);
		drv.owner = this;

		return drv;
	}

	@Override
	public MessageCodec createSettings() {
		// Each call makes a new session with its own new UsbHandle.
		ProbeSession2 con = new ProbeSession2();
		UsbHandle conNet = new UsbHandle();
		con.attachSocket(conNet);
		return con;
	}

	// Wires the two channel nodes into a ControlledSequence and a
	// ChainCollector and returns the composed settings graph.
	public NodeGraph buildPipeline() {
		ScanItem seq = new ControlledSequence(false, true, probes, 0);
		ChainCollector collector = new ChainCollector();
		seq.addObserver(collector);

		// probes must hold at least two ProbeNode entries, or these lookups throw.
		NodeGraph ps0 = ((ProbeNode) probes.get(0)).settings;
		NodeGraph ps1 = ((ProbeNode) probes.get(1)).settings;
		collector.attach(ps0, ChainSlot.TRANS_A.toString());
		collector.attach(ps1, ChainSlot.TRANS_B.toString());

		ToggleSetting swt = new ToggleSetting(true, true, false);
		return NodeGraph.fromNodes(new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(), DeviceBase.findByName(name)), swt, seq);
	}

	// Configuration of the TRANS_A channel.
	ProbeConfig2 buildLowFreqConfig(String ndBase) {
		// Signal config.
		BaseSettings.SignalConfig sCfg = new BaseSettings.SignalConfig();
		sCfg.centerFreq = 1.0E5f;
		sCfg.defaultGain = GainUtil.toLinear(14.4f);
		sCfg.harmonicFlag = true;
		sCfg.gainDb = 19.2f;
		sCfg.elementCount = 192;
		sCfg.maxLines = 512;
		sCfg.freqList[0] = 4.0E7f;
		sCfg.freqList[1] = 2.0E7f;
		// This is about 1.333E7, one third of freqList[0].
		sCfg.freqList[2] = 4.0E7f / 3.0f;
		sCfg.freqList[3] = 1.0E7f;
		sCfg.lineCounts[0] = 502;
		sCfg.lineCounts[1] = 502;
		sCfg.lineCounts[2] = 502;
		sCfg.lineCounts[3] = 502;
		sCfg.offsetTable[0] = 10;
		sCfg.offsetTable[1] = 20;
		sCfg.offsetTable[2] = 30;
		sCfg.offsetTable[3] = 40;
		sCfg.samplingFreq = 8.0E7f;
		sCfg.txPulseWidths[0] = 2;
		sCfg.txPulseWidths[1] = 4;
		sCfg.txPulseWidths[2] = 6;
		sCfg.txPulseWidths[3] = 8;
		LookupTableBuilder syncBuilder = new LookupTableBuilder(5);
		sCfg.syncSet = syncBuilder.build();

		// Channel config.
		BaseSettings.ChannelConfig cCfg = new BaseSettings.ChannelConfig();
		cCfg.invertFlag = 0;
		cCfg.channelCount = 1;
		cCfg.gainCurveA[0][0] = 3.0f;
		cCfg.gainCurveA[1][0] = 6.0f;
		cCfg.gainCurveA[2][0] = 12.0f;
		cCfg.gainCurveA[3][0] = 20.0f;
		cCfg.channelCountB = 1;
		cCfg.gainCurveB[0][0] = 3.0f;
		cCfg.gainCurveB[1][0] = 6.0f;
		cCfg.gainCurveB[2][0] = 12.0f;
		cCfg.gainCurveB[3][0] = 20.0f;
		cCfg.gainDb = 16.0f;
		cCfg.delayUsec = 20.0f;
		cCfg.phaseTaps = 3;
		cCfg.phaseValues[0] = 0;
		cCfg.phaseValues[1] = +7;
		cCfg.phaseValues[2] = -7;

		// Band config.
		BaseSettings.BandConfig bCfg = new BaseSettings.BandConfig();
		bCfg.invertFlag = 0;
		bCfg.channelCount = 4;
		bCfg.gainCurve[0] = 3.0f;
		bCfg.gainCurve[1] = 6.0f;
		bCfg.gainCurve[2] = 12.0f;
		bCfg.gainCurve[3] = 20.0f;
		bCfg.windowSize = 10;
		bCfg.filterTaps = 16;
		// This is maxLines / 2 in integer division: 512 / 2 = 256.
		bCfg.filterCutoff = sCfg.maxLines / 2;
		bCfg.filterOrder = 16;
		bCfg.envelopeMode = 64;
		bCfg.envelopeOrder = 4;
		bCfg.envelopeCoeffs[0] = 1600;
		bCfg.envelopeCoeffs[1] = 3200;
		bCfg.envelopeCoeffs[2] = 4000;
		bCfg.envelopeCoeffs[3] = 6400;
		bCfg.baseDelayUsec = 10.0f;
		bCfg.motionOrder = 4;
		bCfg.gainScale[0] = 13.0f;
		bCfg.gainScale[1] = 10.0f;
		bCfg.gainScale[2] = 10.0f;
		bCfg.gainScale[3] = 10.0f;
		bCfg.motionFilterWidth = 16;
		bCfg.motionFilterCutoff = 5;
		bCfg.motionPhaseTaps[0] = 0;
		bCfg.motionPhaseTaps[1] = +7;
		bCfg.motionPhaseTaps[2] = +12;
		bCfg.motionPhaseTaps[3] = -7;
		bCfg.motionPhaseTaps[4] = -12;
		bCfg.sweptChannelCount = 4;
		bCfg.sweptGainCurve[0] = 3.0f;
		bCfg.sweptGainCurve[1] = 6.0f;
		bCfg.sweptGainCurve[2] = 12.0f;
		bCfg.sweptGainCurve[3] = 20.0f;
		bCfg.gridCount = 8;
		bCfg.pixelPositions[0] = 1250;
		bCfg.pixelPositions[1] = 2000;
		bCfg.pixelPositions[2] = 3200;
		bCfg.pixelPositions[3] = 4000;
		bCfg.pixelPositions[4] = 2500;
		bCfg.pixelPositions[5] = 4000;
		bCfg.pixelPositions[6] = 6400;
		bCfg.pixelPositions[7] = 8000;
		bCfg.motionStartOffset = 8;
		bCfg.motionUsCoeff = 10.0f;
		bCfg.motionChannels = 4;
		bCfg.motionGains[0] = 13.0f;
		bCfg.motionGains[1] = 10.0f;
		bCfg.motionGains[2] = 10.0f;
		bCfg.motionGains[3] = 10.0f;
		bCfg.crossMotionCutoff = 5;
		bCfg.magnetOrder[0] = 0;
		bCfg.magnetOrder[1] = +7;
		bCfg.magnetOrder[2] = +12;
		bCfg.magnetOrder[3] = -7;
		bCfg.magnetOrder[4] = -12;
		bCfg.crossImgCoeffCount = 3;
		bCfg.crossImgCoeffs[0] = 255;
		bCfg.crossImgCoeffs[1] = 128;
		bCfg.crossImgCoeffs[2] = 64;

		bCfg.filterEnabled0x69 = true;
		bCfg.filterEnabled0x78 = true;

		// Harmonic config.
		BaseSettings.HarmonicConfig hCfg = new BaseSettings.HarmonicConfig();
		hCfg.muteWindow = 192;
		hCfg.activeChannels = 192;
		hCfg.filterFreq = 32;
		hCfg.txWidth = 192;
		hCfg.couplingCoeff = 32;

		// Assemble the blocks via ProfileBuilder.
		ProfileBuilder pb = new ProfileBuilder();
		pb.signal = sCfg;
		// Every block here is marked valid, including the harmonic block that TRANS_B leaves out.
		pb.signalValid = true;
		pb.channel = cCfg;
		pb.channelValid = true;
		pb.band = bCfg;
		pb.bandValid = true;
		pb.harmonic = hCfg;
		pb.harmonicValid = true;
		ProbeConfig2 cS = pb.buildNamed(ndBase);

		// Switch on the compound item's target, if there is one.
		ScanItem cpdIt = (ScanItem) cS.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());
		if (cpdIt != null && cpdIt.resolveVisible() != null) {
			CompoundScanItem cpI = (CompoundScanItem) cpdIt.resolveVisible();
			cpI.setFlagAndNotify(true);
		}

		// Runtime profile for this channel.
		ImageProfile cP = new FrameBuilder2();
		cP.imageSource = PulseUtil.build(sCfg.maxLines, sCfg.elementCount, 32);
		LinkConfig lr = new LinkConfig();
		lr.mergeStep = 2;
		lr.sizeAdvance = 2;
		// Only TRANS_A calls configure and sets sizeAdvance and errCodec; TRANS_B keeps
		// LinkConfig's own values.
		lr.configure(false, -1);
		lr.errCodec = false;
		DopplerProcessor cV = CompounderFactory.create(lr);
		cP.spectrumSource = cV;
		SignalTransformer drD = SignalTransformer.create(lr);
		cP.colorSource = drD;
		cP.pwSource = new BlockDataBuffer();
		FrameEncoder scR = new FrameEncoder();
		cP.dopplerOverlay = scR;
		// The argument here is 1, where TRANS_B uses 0.
		Buffers.AveragingFilter averager = new Buffers.AveragingFilter(1);
		cP.scanConverter = averager;
		// Compounder with a default processor and one for B and BM modes.
		MasterCompounder cP0 = new MasterCompounder();
		float[] scans = new float[4];
		for (int i = 0; i < 4; i++) {
			// Float division of 770000 by each frequency. Here this gives 0.01925, 0.0385, about
			// 0.05775 and 0.077. Every freqList entry must be nonzero, or the result is Infinity.
			scans[i] = (float) (770000.0 / sCfg.freqList[i]);
		}
		MultiBandProcessor cPA = new MultiBandProcessor(sCfg.elementCount, sCfg.maxLines,
				sCfg.centerFreq, sCfg.defaultGain, 7.0f, scans, 1.0f);
		// The first argument comes from hCfg.muteWindow rather than elementCount. Both are 192
		// now, but changing one does not change the other.
		MultiBandProcessor cPB = new MultiBandProcessor(hCfg.muteWindow, sCfg.maxLines, sCfg.centerFreq,
				sCfg.defaultGain, 7.0f, scans, 1.0f);
		cP0.registerDefault(cPA);
		// One cPB instance serves both B and BM. Every other mode falls back to cPA.
		cP0.register(cPB, Setting.ScanMode.MODE_B.toString());
		cP0.register(cPB, Setting.ScanMode.MODE_BM.toString());
		cP.pipeline = cP0;

		cS.profile = cP;
		return cS;
	}

	// Configuration of the TRANS_B channel.
	ProbeConfig2 buildHighFreqConfig(String ndBase) {
		// Signal config.
		BaseSettings.SignalConfig sCfg = new BaseSettings.SignalConfig();
		sCfg.centerFreq = 1.0E5f;
		sCfg.defaultGain = GainUtil.toLinear(31.68f);
		sCfg.harmonicFlag = true;
		sCfg.gainDb = 31.68f;
		sCfg.elementCount = 192;
		sCfg.maxLines = 512;
		sCfg.freqList[0] = 2.0E7f;
		sCfg.freqList[1] = 1.0E7f;
		sCfg.freqList[2] = 2.0E7f / 3.0f;
		// This is written as an int literal, which Java widens to 4.0E6f.
		sCfg.freqList[3] = 4000000;
		sCfg.lineCounts[0] = 502;
		sCfg.lineCounts[1] = 502;
		sCfg.lineCounts[2] = 502;
		sCfg.lineCounts[3] = 502;
		sCfg.offsetTable[0] = 20;
		sCfg.offsetTable[1] = 40;
		sCfg.offsetTable[2] = 60;
		sCfg.offsetTable[3] = 100;
		// The sampling rate is half of TRANS_A's.
		sCfg.samplingFreq = 4.0E7f;
		sCfg.txPulseWidths[0] = 2;
		sCfg.txPulseWidths[1] = 4;
		sCfg.txPulseWidths[2] = 6;
		sCfg.txPulseWidths[3] = 10;
		LookupTableBuilder syncBuilder = new LookupTableBuilder(5);
		sCfg.syncSet = syncBuilder.build();

		// Channel config.
		BaseSettings.ChannelConfig cCfg = new BaseSettings.ChannelConfig();
		cCfg.invertFlag = 0;
		cCfg.channelCount = 1;
		cCfg.gainCurveA[0][0] = 6.0f;
		cCfg.gainCurveA[1][0] = 10.0f;
		cCfg.gainCurveA[2][0] = 20.0f;
		cCfg.gainCurveA[3][0] = 30.0f;
		cCfg.channelCountB = 2;
		cCfg.gainCurveB[0][0] = 6.0f;
		cCfg.gainCurveB[1][0] = 10.0f;
		cCfg.gainCurveB[2][0] = 20.0f;
		cCfg.gainCurveB[3][0] = 30.0f;
		cCfg.gainDb = 7.5f;
		cCfg.delayUsec = 10.0f;
		cCfg.phaseTaps = 3;
		cCfg.phaseValues[0] = 0;
		cCfg.phaseValues[1] = +7;
		cCfg.phaseValues[2] = -7;

		// Band config.
		BaseSettings.BandConfig bCfg = new BaseSettings.BandConfig();
		bCfg.invertFlag = 0;
		bCfg.channelCount = 4;
		bCfg.gainCurve[0] = 10.0f;
		bCfg.gainCurve[1] = 15.0f;
		bCfg.gainCurve[2] = 25.0f;
		bCfg.gainCurve[3] = 35.0f;
		bCfg.windowSize = 10;
		bCfg.filterTaps = 16;
		bCfg.filterCutoff = sCfg.maxLines / 2;
		bCfg.filterOrder = 16;
		bCfg.envelopeMode = 64;
		bCfg.envelopeOrder = 4;
		bCfg.envelopeCoeffs[0] = 1250;
		bCfg.envelopeCoeffs[1] = 2000;
		bCfg.envelopeCoeffs[2] = 3200;
		bCfg.envelopeCoeffs[3] = 4000;
		bCfg.baseDelayUsec = 5.0f;
		bCfg.motionFilterWidth = 16;
		bCfg.motionFilterCutoff = 5;
		bCfg.motionPhaseTaps[0] = 0;
		bCfg.motionPhaseTaps[1] = +7;
		bCfg.motionPhaseTaps[2] = +12;
		bCfg.motionPhaseTaps[3] = -7;
		bCfg.motionPhaseTaps[4] = -12;
		bCfg.sweptChannelCount = 4;
		bCfg.sweptGainCurve[0] = 10.0f;
		bCfg.sweptGainCurve[1] = 15.0f;
		bCfg.sweptGainCurve[2] = 25.0f;
		bCfg.sweptGainCurve[3] = 35.0f;
		bCfg.gridCount = 8;
		bCfg.pixelPositions[0] = 1250;
		bCfg.pixelPositions[1] = 2000;
		bCfg.pixelPositions[2] = 3200;
		bCfg.pixelPositions[3] = 4000;
		bCfg.pixelPositions[4] = 2500;
		bCfg.pixelPositions[5] = 4000;
		bCfg.pixelPositions[6] = 6400;
		bCfg.pixelPositions[7] = 8000;
		bCfg.motionStartOffset = 8;
		bCfg.motionUsCoeff = 5.0f;
		bCfg.crossMotionCutoff = 5;
		bCfg.magnetOrder[0] = 0;
		bCfg.magnetOrder[1] = +7;
		bCfg.magnetOrder[2] = +12;
		bCfg.magnetOrder[3] = -7;
		bCfg.magnetOrder[4] = -12;
		bCfg.crossImgCoeffCount = 3;
		bCfg.crossImgCoeffs[0] = 255;
		bCfg.crossImgCoeffs[1] = 128;
		bCfg.crossImgCoeffs[2] = 64;
		bCfg.filterEnabled0x69 = true;
		bCfg.filterEnabled0x78 = true;
		// No harmonic config for this channel.

		ProfileBuilder pb = new ProfileBuilder();
		pb.signal = sCfg;
		pb.signalValid = true;
		pb.channel = cCfg;
		pb.channelValid = true;
		pb.band = bCfg;
		pb.bandValid = true;
		ProbeConfig2 cS = pb.buildNamed(ndBase);

		// Switch on the compound item's target, if there is one.
		ScanItem cpdIt = (ScanItem) cS.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());
		if (cpdIt != null && cpdIt.resolveVisible() != null) {
			CompoundScanItem cpI = (CompoundScanItem) cpdIt.resolveVisible();
			cpI.setFlagAndNotify(true);
		}

		// Runtime profile for this channel.
		ImageProfile cP = new FrameBuilder2();
		cP.imageSource = PulseUtil.build(sCfg.maxLines, sCfg.elementCount, 32);
		LinkConfig lr = new LinkConfig();
		lr.mergeStep = 2;
		DopplerProcessor cV = CompounderFactory.create(lr);
		cP.spectrumSource = cV;
		SignalTransformer drD = SignalTransformer.create(lr);
		cP.colorSource = drD;
		cP.pwSource = new BlockDataBuffer();
		FrameEncoder scR = new FrameEncoder();
		cP.dopplerOverlay = scR;
		Buffers.AveragingFilter averager = new Buffers.AveragingFilter(0);
		cP.scanConverter = averager;
		// Compounder with only a default processor.
		MasterCompounder cP0 = new MasterCompounder();
		float[] scans = new float[4];
		for (int i = 0; i < 4; i++) {
			// For this channel's frequencies, this gives 0.0385, 0.077, about 0.1155 and 0.1925.
			scans[i] = (float) (770000.0 / sCfg.freqList[i]);
		}
		MultiBandProcessor cPA = new MultiBandProcessor(sCfg.elementCount, sCfg.maxLines,
				sCfg.centerFreq, sCfg.defaultGain, 7.0f, scans, 1.0f);
		// No mode-specific processor is registered, so every mode uses cPA.
		cP0.registerDefault(cPA);
		cP.pipeline = cP0;

		cS.profile = cP;
		return cS;
	}

	// TRANS_A channel node built from buildLowFreqConfig.
	ProbeNode createChannelA(String nodeId) {
		// The explicit toString() gives the same string as the implicit conversion in
		// createChannelB.
		ProbeConfig2 pC = buildLowFreqConfig(nodeId + "." + ProbeConfig2.ScanMode.DEFAULT.toString());
		NodeGraph ps = pC.config;
		List<ProbeConfig2> cL = new ArrayList<ProbeConfig2>();
		cL.add(pC);
		// The first flag is true here and false for TRANS_B; it is the only difference between the
		// two channel builders.
		ScanItem gr = new ChainProcessor(true, false, cL, false);
		ChainLinker cI = new ChainLinker();
		cI.set(ps, ProbeConfig2.ScanMode.DEFAULT.toString());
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
		cI.set(ps, ProbeConfig2.ScanMode.DEFAULT.toString());
		gr.addObserver(cI);
		NodeGraph sC = NodeGraph.fromNodes(gr);
		return new ProbeNode(nodeId, sC, pC);
	}

	// When bit 0x80 of the mode value is set, its low nibble selects a
	// gain offset: 1 gives +7, 3 gives -7, anything else 0.
	static class PulseGain implements GainFunction {
		@Override
		public float gainAt(int idx, int modeType) {
			// For an int, & 0x80 yields 0 or 128, so the test holds exactly when bit 7 is set,
			// even for negative values. For example, 0x81 gives 7, 0x83 gives -7, and 0x01 gives
			// 0. idx is ignored.
			if ((modeType & 0x80) > 0) {
				int t = modeType & 0x0f;
				if (t == 1) return 7.0f;
				if (t == 3) return -7.0f;
			}
			return 0.0f;
		}
	}
}
