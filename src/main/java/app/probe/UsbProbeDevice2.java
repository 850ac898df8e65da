package app.probe;

import java.util.ArrayList;
import java.util.List;

/**
 * USB linear probe with a single default profile and no BUILD_IN_PA configuration.
 */
class UsbProbeDevice2 extends BaseDevice {

	UsbProbeDevice2(final String serial) {
		// Uses the same split as the Wi-Fi device, with prefix "WHP" and the whole serial
		// uppercased. "X b-12c" gives "WHP12C" and revision 'b', which stays lowercase.
		int i = serial.indexOf(" ");
		serialNumber = "WHP" + serial.substring(i + 3);
		serialNumber = serialNumber.toUpperCase();
		modelName = "SH-4C";
		revision = serial.charAt(i + 1);
		deviceName = serial;

		String profileName = BaseDevice.ProbeType.PROBE_USB.toString() + "." + getProfileKey() + "."
				+ ChainSlot.TRANS_DEFAULT.toString();

		ProbeNode bmodeProfile = buildProfile(profileName);

		// profiles must be filled before buildChain runs, because buildChain reads
		// profiles.get(0).
		profiles = new ArrayList<>();
		profiles.add(bmodeProfile); 

		this.pipeline = buildChain();
	}

	@Override
	protected MessageCodec createProtocol() {
		ProbeSession2 result = new ProbeSession2();	
		result.setProfile(new Sh3cProfile());
		return result;
	}


	@Override
	public Channel newSession(MessageCodec inst) {
		UltrasoundDevice session = new UltrasoundDevice(inst);
		session.setRegistry(ItemRegistry.forPipeline(buildChain())); // build the imaging chain
		// The gain function on the config returned by ResponseFactory is replaced with
		// ChannelOffsetTable.
		final ConfigHolder gainProfile = ResponseFactory.create();
		gainProfile.gainFunction = new ChannelOffsetTable();
		session.setGainConfig(gainProfile);
		session.device = this;

		return session;
	}

	public NodeGraph buildChain() {
		int sessionIndex = 0;
		ScanItem dopplerNode = new ControlledSequence(false, false, profiles, sessionIndex);
		ChainCollector observer = new ChainCollector();
		dopplerNode.addObserver(observer);
		// Bound under TRANS_DEFAULT, where the Wi-Fi device uses TRANS_A.
		observer.bind(((ProbeNode) profiles.get(sessionIndex)).chain, ChainSlot.TRANS_DEFAULT.toString());

		ToggleSetting guard = new ToggleSetting(true, true, false);
		return NodeGraph.fromNodes(new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(), BaseDevice.channelKey(deviceName)), guard, dopplerNode); 
	}

	/**
	 * Only the default configuration is built, and the ProbeNode is created with that single
	 * config.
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
		observer.link(modeB, ProbeConfig2.ScanMode.DEFAULT.toString());
		chainNode.addObserver(observer);

		NodeGraph chain = NodeGraph.fromNodes(chainNode); 
		return new ProbeNode(name, chain, modeBCfg); 
	}

	ProbeConfig2 buildConfig(String profileName) {
		ImageConfig.RadioParams txLogic = new ImageConfig.RadioParams();
		txLogic.radius = 100000.0f; 
		txLogic.angle = MathUtil.angleFor(19.2f);
		txLogic.linear = true;
		txLogic.width = 19.2f;
		txLogic.beamCount = 192;
		txLogic.sampleCount = 512;
		// Each entry equals clockRate divided by the decimation at that index: 1e8 / 2, 3, 5 and 6
		// give 5e7, 3.333e7, 2e7 and 1.667e7.
		txLogic.sampleRates[0] = 5E07f;
		txLogic.sampleRates[1] = 3.3333334E07f;
		txLogic.sampleRates[2] = 2E07f;
		txLogic.sampleRates[3] = 1.6666667E07f;
		txLogic.lineSamples[0] = 502;
		txLogic.lineSamples[1] = 502;
		txLogic.lineSamples[2] = 502;
		txLogic.lineSamples[3] = 502;
		txLogic.depths[0] = 7.88f;
		txLogic.depths[1] = 11.8f;
		txLogic.depths[2] = 19.7f;
		txLogic.depths[3] = 23.64f;
		txLogic.clockRate = 1E08f;
		txLogic.decimations[0] = 2;
		txLogic.decimations[1] = 3;
		txLogic.decimations[2] = 5;
		txLogic.decimations[3] = 6;

		LookupTableBuilder lutBuilder05 = new LookupTableBuilder(5);
		// The array returned by build() becomes the lut itself, instead of 256 entries being
		// copied into the existing array.
		txLogic.lut = lutBuilder05.build();

		ImageConfig.ExposureSettings prep = new ImageConfig.ExposureSettings(); 
		prep.primaryMode = 0;
		prep.primaryCount = 1;
		prep.primaryBands[0][0] = 4.0f; 
		prep.primaryBands[1][0] = 6.0f; 
		prep.primaryBands[2][0] = 9.0f; 
		prep.primaryBands[3][0] = 15.0f; 
		prep.secondaryMode = 1;
		prep.secondaryBands[0][0] = 4.0f; 
		prep.secondaryBands[1][0] = 6.0f; 
		prep.secondaryBands[2][0] = 9.0f; 
		prep.secondaryBands[3][0] = 15.0f; 

		prep.minGain = 18f; 
		prep.maxGain = 22f; 

		prep.steerCount = 3;
		prep.steerAngles[0] = 0; 
		prep.steerAngles[1] = 7; 
		prep.steerAngles[2] = -7; 

		ImageConfig.BufferParams post = new ImageConfig.BufferParams();
		post.mode = 0;
		post.bandCount = 4;
		post.bands[0] = 4.0f; 
		post.bands[1] = 6.0f; 
		post.bands[2] = 12.0f; 
		post.bands[3] = 18.0f; 

		post.filterLength = 10;
		post.blockSize = 16;

		// 512 / 2 = 256.
		post.segmentLength = txLogic.sampleCount / 2;
		post.segmentCount = 16;
		post.windowSize = 64;
		post.rateCount = 4;
		post.rates[0] = 1000;
		post.rates[1] = 1600;
		post.rates[2] = 2500;
		post.rates[3] = 4000;
		post.bandwidth = 16.6f;
		post.bandwidthCount = 4;
		post.bandwidths[0] = 16.6f; 
		post.bandwidths[1] = 14.2f; 
		post.bandwidths[2] = 14.2f; 
		post.bandwidths[3] = 14.2f; 
		post.channelCount = 16;
		post.shiftCount = 5;
		// ChannelOffsetTable returns 7 and -7 for session indices 1 and 3, matching shifts[1] and
		// shifts[3]. Indices 2 and 4 (12 and -12) get 0 there.
		post.shifts[0] = 0;
		post.shifts[1] = 7;
		post.shifts[2] = 12;
		post.shifts[3] = -7;
		post.shifts[4] = -12;

		post.colorMode = 4;
		post.colorBands[0] = 4.0f; 
		post.colorBands[1] = 6.0f; 
		post.colorBands[2] = 12.0f; 
		post.colorBands[3] = 18.0f; 
		post.colorRateCount = 8;
		post.colorRates[0] = 1600;
		post.colorRates[1] = 2500;
		post.colorRates[2] = 3200;
		post.colorRates[3] = 4000;
		post.colorRates[4] = 3200;
		post.colorRates[5] = 5000;
		post.colorRates[6] = 6400;
		post.colorRates[7] = 8000;

		post.colorChannelCount = 8;
		post.colorBandwidth = 16.6f;
		post.colorBandwidthCount = 4;
		post.colorBandwidths[0] = 16.6f; 
		post.colorBandwidths[1] = 14.2f; 
		post.colorBandwidths[2] = 14.2f; 
		post.colorBandwidths[3] = 14.2f; 
		post.colorShiftCount = 5;
		post.colorShifts[0] = 0;
		post.colorShifts[1] = 7;
		post.colorShifts[2] = 12;
		post.colorShifts[3] = -7;
		post.colorShifts[4] = -12;

		post.levelCount = 3; 
		post.levels[0] = 255;
		post.levels[1] = 128;
		post.levels[2] = 64;

		post.filterEnabled = true;
		post.outputEnabled = true;

		ImageConfig.ColorSettings coloring = new ImageConfig.ColorSettings(); 
		// 384 is twice beamCount (192), and colorBeams and dopplerBeams equal beamCount. These
		// values size the mode table rows and the MODE_B/MODE_BM processor below.
		coloring.bModeBeams = 384; 
		coloring.colorBeams = 192; 
		coloring.colorBlock = 32; 
		coloring.dopplerBeams = 192;
		// The Doppler block follows the color block at 32. The mode table repeats 32 as a literal
		// for the BC, BP and BD rows.
		coloring.dopplerBlock = coloring.colorBlock;

		ProfileBuilder txDefaultStts = new ProfileBuilder();
		txDefaultStts.radio = txLogic;
		txDefaultStts.radioEnabled = true;
		txDefaultStts.exposure = prep;
		txDefaultStts.exposureEnabled = true;
		txDefaultStts.buffer = post;
		txDefaultStts.bufferEnabled = true;
		txDefaultStts.color = coloring;
		txDefaultStts.colorEnabled = true;

		final ProbeConfig2 req = txDefaultStts.build(profileName);

		// Turn compounding on when the compound node resolves to a visible item
		ScanItem modeRoot = (ScanItem) req.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());
		// resolveVisible() is called twice here, and the cast throws if the visible item is not a
		// CompoundScanItem.
		if (modeRoot != null && modeRoot.resolveVisible() != null) {
			((CompoundScanItem) modeRoot.resolveVisible()).setFlagAndNotify(true);
		}

		FrameProcessor nodeConfig = new FrameBuilder2();
		ModeTable2 imgMode = new ModeTable2();
		// The B and BM rows use 384 beams with 0 as the last argument. The BC, BP and BD rows use
		// 192 beams with 32.
		imgMode.add(Setting.ScanMode.MODE_B.toString(), txLogic.sampleCount, coloring.bModeBeams, 0);
		imgMode.add(Setting.ScanMode.MODE_BM.toString(), txLogic.sampleCount, coloring.bModeBeams, 0);
		imgMode.add(Setting.ScanMode.MODE_BC.toString(), txLogic.sampleCount, coloring.colorBeams, 32);
		imgMode.add(Setting.ScanMode.MODE_BP.toString(), txLogic.sampleCount, coloring.colorBeams, 32);
		imgMode.add(Setting.ScanMode.MODE_BD.toString(), txLogic.sampleCount, coloring.dopplerBeams, 32);
		nodeConfig.imageSource = imgMode;

		LinkConfig chainConfig = new LinkConfig(); 

		chainConfig.level = 2;
		chainConfig.mode = 2;
		chainConfig.setFocus(false, -1);
		chainConfig.filterEnabled = false;

		nodeConfig.spectrumSource = CompounderFactory.create(chainConfig);
		nodeConfig.colorSource    = SignalTransformer.create(chainConfig);
		nodeConfig.pwSource       = new BlockDataBuffer();
		nodeConfig.dopplerOverlay = new PassthroughEncoder();
		nodeConfig.scanConverter = new Buffers.AveragingFilter(1);

		final MasterCompounder masterCompoundProfile = new MasterCompounder(); 
		float[] filter_ang3 = new float[4];
		for (int j = 0; j < filter_ang3.length; j ++) {
			// One value per sample rate: 770000 / 5e7 = 0.0154, up to 770000 / 1.667e7 ≈ 0.0462.
			// The array length of 4 matches the four sampleRates entries.
			filter_ang3[j] = (float)(770000.0 / txLogic.sampleRates[j]); 
		}
		// cfg is built for 192 beams and registered as the default. The 384-beam processor is
		// registered only for MODE_B and MODE_BM, matching the mode table rows that use 384 beams.
		MultiBandProcessor cfg = new MultiBandProcessor(txLogic.beamCount, txLogic.sampleCount, txLogic.radius, txLogic.angle, 
				7f, filter_ang3, 0.7f);

		MultiBandProcessor colorDopplerProfile = new MultiBandProcessor(coloring.bModeBeams, txLogic.sampleCount, 
				txLogic.radius, txLogic.angle, 7f, filter_ang3, 0.7f);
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
	 * Returns the base frame unchanged.
	 */
	static class PassthroughEncoder extends FrameEncoder {
		@Override
		byte[] buildFrame(final UltrasoundDevice probe, int b) {
			byte[] org = super.buildFrame(probe, b); 		
			return org; 
		}
	}


	/**
	 * index is ignored, so the offset depends only on sessionIndex: 1 gives 7, 3 gives -7 and
	 * anything else gives 0.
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
