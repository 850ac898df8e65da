/*
 * Builds the device description for a USB probe that has a single scan profile. The constructor
 * takes its identifying fields from the serial string, builds one ProbeNode around a DEFAULT scan
 * configuration, stores it in probes and only then builds the top-level node graph, because
 * buildChain reads that list. buildConfig fills the signal, channel, band and harmonic blocks and
 * hands them to ProfileBuilder to get a ProbeConfig2. It then attaches a FrameProcessor whose mode
 * table and compound processors are derived from those same values. createSession pairs a codec
 * with a fresh graph from buildChain and a data pipe whose gain function is ChannelOffsetTable.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

class UsbProbeDevice2 extends BaseDevice {

	/**
	 * The serial must contain a character after its first space, or charAt throws. With no space,
	 * indexOf gives -1, so the letter becomes the first character. For "AB C123456" the space is
	 * at index 2, the letter is 'C', and the code is "WHP" plus substring(5), which gives
	 * "WHP23456".
	 */
	UsbProbeDevice2(final String serial) {
		int i = serial.indexOf(" ");
		code = "WHP" + serial.substring(i + 3);
		// Only the copied serial suffix can hold lowercase characters, because the "WHP" prefix is
		// already upper case.
		code = code.toUpperCase();
		model = "SH-4C";
		letter = serial.charAt(i + 1);
		this.name = serial;

		// The name joins probe type, suffix and slot with dots; buildProfile then appends the scan
		// mode, giving four dot-separated parts.
		String profileName = BaseDevice.ProbeType.PROBE_USB.toString() + "." + getSuffix() + "."
				+ ChainSlot.TRANS_DEFAULT.toString();

		ProbeNode bmodeProfile = buildProfile(profileName);

		probes = new ArrayList<>();
		probes.add(bmodeProfile); 

		// This must come last because buildChain reads probes.get(0) and this.name, which are both
		// assigned above.
		this.pipeline = buildChain();
	}

	@Override
	protected MessageCodec createStatus() {
		ProbeSession2 result = new ProbeSession2();	
		result.attachSocket(new Sh3cProfile());
		return result;
	}


	@Override
	public Channel createSession(MessageCodec inst) {
		UltrasoundDevice session = new UltrasoundDevice(inst);
		session.setSettingsManager(ItemRegistry.forPipeline(buildChain())); // build the imaging chain
		final ConfigHolder gainProfile = UsbResponseFactory.create();
		gainProfile.gainFunction = new ChannelOffsetTable();
		session.setDataPipe(gainProfile);
		session.device = this;

		return session;
	}

	/**
	 * Wraps probe 0 in a ControlledSequence whose ChainCollector links that probe's config graph
	 * under the TRANS_DEFAULT key. It returns a graph of the channel set, the toggle guard and the
	 * sequence, in that order. It throws if probes is empty or its first entry is not a ProbeNode.
	 */
	public NodeGraph buildChain() {
		int sessionIndex = 0;
		ScanItem dopplerNode = new ControlledSequence(false, false, probes, sessionIndex);
		ChainCollector observer = new ChainCollector();
		dopplerNode.addObserver(observer);
		observer.attach(((ProbeNode) probes.get(sessionIndex)).config, ChainSlot.TRANS_DEFAULT.toString());

		ToggleSetting guard = new ToggleSetting(true, true, false);
		return NodeGraph.fromNodes(new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(), BaseDevice.extractId(this.name)), guard, dopplerNode); 
	}

	/**
	 * Builds one config named name + ".DEFAULT" and wraps it in a ChainProcessor. A ChainLinker
	 * maps the DEFAULT key to that config's graph, and the ProbeNode returned holds the one-node
	 * chain and the config.
	 */
	ProbeNode buildProfile(String name) { 
		String bmode = name + "." + ProbeConfig2.ScanMode.DEFAULT.toString();
		ProbeConfig2.ScanMode.BUILD_IN_PA.toString();

		ProbeConfig2 modeBCfg = buildConfig(bmode);
		NodeGraph modeB = modeBCfg.config; 

		List<ProbeConfig2> requests = new ArrayList<ProbeConfig2>();
		requests.add(modeBCfg);

		ScanItem chainNode = new ChainProcessor(true, false, requests, false);
		ChainLinker observer = new ChainLinker();
		observer.attach(modeB, ProbeConfig2.ScanMode.DEFAULT.toString());
		chainNode.addObserver(observer);

		NodeGraph chain = NodeGraph.fromNodes(chainNode); 
		return new ProbeNode(name, chain, modeBCfg); 
	}

	/**
	 * Fills the settings blocks, has ProfileBuilder build the config, and then attaches the
	 * frame-processing profile derived from the same txLogic and coloring values.
	 */
	ProbeConfig2 buildConfig(String profileName) {
		BaseSettings.SignalConfig txLogic = new BaseSettings.SignalConfig();
		txLogic.startX = 100000.0f; 
		txLogic.startY = GainUtil.convert(19.2f);
		txLogic.enabled = true;
		txLogic.clockMhz = 19.2f;
		txLogic.width = 192;
		txLogic.height = 512;
		txLogic.gains[0] = 5E07f;
		txLogic.gains[1] = 3.3333334E07f;
		txLogic.gains[2] = 2E07f;
		txLogic.gains[3] = 1.6666667E07f;
		txLogic.levels[0] = 502;
		txLogic.levels[1] = 502;
		txLogic.levels[2] = 502;
		txLogic.levels[3] = 502;
		txLogic.scales[0] = 7.88f;
		txLogic.scales[1] = 11.8f;
		txLogic.scales[2] = 19.7f;
		txLogic.scales[3] = 23.64f;
		txLogic.rate = 1E08f;
		txLogic.delays[0] = 2;
		txLogic.delays[1] = 3;
		txLogic.delays[2] = 5;
		txLogic.delays[3] = 6;

		LookupTableBuilder lutBuilder05 = new LookupTableBuilder(5);
		txLogic.values = lutBuilder05.build();

		BaseSettings.ChannelConfig prep = new BaseSettings.ChannelConfig(); 
		prep.mode = 0;
		prep.count = 1;
		prep.harmonicOffCurves[0][0] = 4.0f; 
		prep.harmonicOffCurves[1][0] = 6.0f; 
		prep.harmonicOffCurves[2][0] = 9.0f; 
		prep.harmonicOffCurves[3][0] = 15.0f; 
		prep.secondaryCount = 1;
		prep.harmonicOnCurves[0][0] = 4.0f; 
		prep.harmonicOnCurves[1][0] = 6.0f; 
		prep.harmonicOnCurves[2][0] = 9.0f; 
		prep.harmonicOnCurves[3][0] = 15.0f; 

		prep.threshold = 18f; 
		prep.ratio = 22f; 

		prep.selectMode = 3;
		prep.selectList[0] = 0; 
		prep.selectList[1] = 7; 
		prep.selectList[2] = -7; 

		BaseSettings.BandConfig post = new BaseSettings.BandConfig();
		post.focusStart = 0;
		post.rows = 4;
		post.points[0] = 4.0f; 
		post.points[1] = 6.0f; 
		post.points[2] = 12.0f; 
		post.points[3] = 18.0f; 

		post.offsetA = 10;
		post.scaleA = 16;

		// Derived from the height set above: 512 / 2 = 256.
		post.scaleB = txLogic.height / 2;
		post.scaleC = 16;
		post.scaleD = 64;
		post.binCount = 4;
		post.binTable[0] = 1000;
		post.binTable[1] = 1600;
		post.binTable[2] = 2500;
		post.binTable[3] = 4000;
		post.speechLevel = 16.6f;
		post.filterOrder = 4;
		post.filterWeights[0] = 16.6f; 
		post.filterWeights[1] = 14.2f; 
		post.filterWeights[2] = 14.2f; 
		post.filterWeights[3] = 14.2f; 
		post.stageCount = 16;
		post.valueCount = 5;
		post.valueList[0] = 0;
		post.valueList[1] = 7;
		post.valueList[2] = 12;
		post.valueList[3] = -7;
		post.valueList[4] = -12;

		post.rowCount = 4;
		post.rowValues[0] = 4.0f; 
		post.rowValues[1] = 6.0f; 
		post.rowValues[2] = 12.0f; 
		post.rowValues[3] = 18.0f; 
		post.channelCount = 8;
		post.channelRanges[0] = 1600;
		post.channelRanges[1] = 2500;
		post.channelRanges[2] = 3200;
		post.channelRanges[3] = 4000;
		post.channelRanges[4] = 3200;
		post.channelRanges[5] = 5000;
		post.channelRanges[6] = 6400;
		post.channelRanges[7] = 8000;

		post.channelScale = 8;
		post.focusDepth = 16.6f;
		post.sampleCount = 4;
		post.samples[0] = 16.6f; 
		post.samples[1] = 14.2f; 
		post.samples[2] = 14.2f; 
		post.samples[3] = 14.2f; 
		post.pathCount = 5;
		post.pathAngles[0] = 0;
		post.pathAngles[1] = 7;
		post.pathAngles[2] = 12;
		post.pathAngles[3] = -7;
		post.pathAngles[4] = -12;

		post.depthCount = 3; 
		post.weights[0] = 255;
		post.weights[1] = 128;
		post.weights[2] = 64;

		post.enabled = true;
		post.compressEnabled = true;

		BaseSettings.HarmonicConfig coloring = new BaseSettings.HarmonicConfig(); 
		coloring.baseFreq = 384; 
		coloring.harmonicFreq = 192; 
		coloring.step = 32; 
		coloring.pulseFreq = 192;
		// Copies step, so both values are 32.
		coloring.powerStep = coloring.step;

		ProfileBuilder txDefaultStts = new ProfileBuilder();
		txDefaultStts.signal = txLogic;
		txDefaultStts.signalEnabled = true;
		txDefaultStts.channel = prep;
		txDefaultStts.extended = true;
		txDefaultStts.band = post;
		txDefaultStts.main = true;
		txDefaultStts.harmonic = coloring;
		txDefaultStts.noiseFlag = true;

		// req.config exists only after build, so the compound lookup below has to follow this
		// call.
		final ProbeConfig2 req = txDefaultStts.build(profileName);

		// Turn compounding on when the compound node resolves to a visible item
		ScanItem modeRoot = (ScanItem) req.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());
		// The cast requires the visible item to be a CompoundScanItem. If the key is absent or
		// nothing resolves, the flag is left unchanged.
		if (modeRoot != null && modeRoot.resolveVisible() != null) {
			((CompoundScanItem) modeRoot.resolveVisible()).setFlagAndNotify(true);
		}

		FrameProcessor nodeConfig = new FrameProcessor();
		ModeTable2 imgMode = new ModeTable2();
		// Every mode uses the height of 512. MODE_B and MODE_BM use baseFreq 384 with 0 as the
		// last argument, while the colored modes use 192 with 32.
		imgMode.addMode(Setting.ScanMode.MODE_B.toString(), txLogic.height, coloring.baseFreq, 0);
		imgMode.addMode(Setting.ScanMode.MODE_BM.toString(), txLogic.height, coloring.baseFreq, 0);
		imgMode.addMode(Setting.ScanMode.MODE_BC.toString(), txLogic.height, coloring.harmonicFreq, 32);
		imgMode.addMode(Setting.ScanMode.MODE_BP.toString(), txLogic.height, coloring.harmonicFreq, 32);
		imgMode.addMode(Setting.ScanMode.MODE_BD.toString(), txLogic.height, coloring.pulseFreq, 32);
		nodeConfig.imageSource = imgMode;

		LinkConfig chainConfig = new LinkConfig(); 

		chainConfig.lanes = 2;
		chainConfig.channels = 2;
		// One LinkConfig object, configured and disabled here, is passed to both the compounder
		// factory and the signal transformer.
		chainConfig.configure(false, -1);
		chainConfig.enabled = false;

		nodeConfig.spectrumSource = CompounderFactory.create(chainConfig);
		nodeConfig.colorSource    = SignalTransformer.create(chainConfig);
		nodeConfig.pwSource       = new BlockDataBuffer();
		nodeConfig.dopplerOverlay = new PassthroughEncoder();
		nodeConfig.scanConverter = new AveragingFilter(1);

		final MasterCompounder masterCompoundProfile = new MasterCompounder(); 
		// Each entry is 770000 divided by the matching gain. For example, 770000 / 5E07 = 0.0154
		// and 770000 / 1.6666667E07 ≈ 0.0462. The loop reads gains[0..3], so gains must have at
		// least four entries.
		float[] filter_ang3 = new float[4];
		for (int j = 0; j < filter_ang3.length; j ++) {
			filter_ang3[j] = (float)(770000.0 / txLogic.gains[j]); 
		}
		MultiBandProcessor cfg = new MultiBandProcessor(txLogic.width, txLogic.height, txLogic.startX, txLogic.startY, 
				7f, filter_ang3, 0.7f);

		// The width argument here is coloring.baseFreq (384) rather than txLogic.width (192); this
		// processor shares filter_ang3 with cfg.
		MultiBandProcessor colorDopplerProfile = new MultiBandProcessor(coloring.baseFreq, txLogic.height, 
				txLogic.startX, txLogic.startY, 7f, filter_ang3, 0.7f);
		// cfg is registered as the default, and the same colorDopplerProfile instance is
		// registered under both MODE_B and MODE_BM.
		masterCompoundProfile.registerDefault(cfg);
		masterCompoundProfile.register(colorDopplerProfile,
				Setting.ScanMode.MODE_B.toString());
		masterCompoundProfile.register(colorDopplerProfile, 
				Setting.ScanMode.MODE_BM.toString());
		nodeConfig.processor = masterCompoundProfile;
		req.profile = nodeConfig;

		return req;
	}

	/**
	 * Returns the frame built by FrameEncoder unchanged.
	 */
	static class PassthroughEncoder extends FrameEncoder {
		@Override
		byte[] buildFrame(final UltrasoundDevice probe, int b) {
			byte[] org = super.buildFrame(probe, b); 		
			return org; 
		}
	}


	/**
	 * Ignores index and chooses a value by sessionIndex alone: 1 gives 7, 3 gives -7, and every
	 * other value, including 0 and 2, gives 0.
	 */
	static class ChannelOffsetTable implements GainFunction {

		@Override
		public float gainAt(int index, int sessionIndex) {
			if (sessionIndex == 1) {
				return 7.0f;
			} else if (sessionIndex == 3) {
				return -7.0f;
			} else {
				return 0.0f;
			}
		}

	}

}
