package app.probe;

import java.util.ArrayList;
import java.util.List;

/**
 * Wi-Fi probe device with one profile that carries two configurations, DEFAULT and BUILD_IN_PA,
 * both fed into one chain.
 */
public class WifiProbeDevice6 extends BaseDevice {

	public WifiProbeDevice6(String name) { 
		// The name is split at its first space. The next character becomes the revision, and
		// everything from two characters further on becomes the serial suffix. For "X A-123", i =
		// 1, so the revision is 'A' and the serial is "DWP123". With no space i is -1, so the
		// revision is the first character. A name too short for i + 3 throws.
		int i = name.indexOf(" ");
		serialNumber = "DWP" + name.substring(i + 3);
		modelName = "DW-C1S";
		revision = name.charAt(i + 1);
		deviceName = name;

		String profileName = BaseDevice.ProbeType.PROBE_WIFI.toString() + "." + getProfileKey() + "."
				+ ChainSlot.TRANS_DEFAULT.toString();

		ProbeNode probeProfile = buildProfile(profileName);
		// profiles must be filled before buildChain runs, because buildChain reads
		// profiles.get(0).
		profiles = new ArrayList<>();
		profiles.add(probeProfile);

		this.pipeline = buildChain();
	}

	private ProbeConfig2 buildConfig(String profileName) {
		ImageConfig.RadioParams txLogic = new ImageConfig.RadioParams();
		txLogic.radius = 60.0f;
		// 1.0471976 rad is 60 degrees.
		txLogic.angle = 1.0471976f;
		txLogic.linear = false;
		txLogic.beamCount = 128;
		txLogic.sampleCount = 512;
		// Entries 0 to 2 equal clockRate divided by the decimation at the same index, e.g. 40e6 /
		// 9 = 4.444e6 and 40e6 / 16 = 2.5e6. The rate, sample, depth and decimation arrays are
		// indexed together.
		txLogic.sampleRates[0] = 4.4444445E06f;
		txLogic.sampleRates[1] = 2.5E06f;
		txLogic.sampleRates[2] = 1.6666666E06f;
		txLogic.sampleRates[3] = 1.3114754E06f;
		txLogic.lineSamples[0] = 512;
		txLogic.lineSamples[1] = 512;
		txLogic.lineSamples[2] = 512;
		txLogic.lineSamples[3] = 512;
		txLogic.depths[0] = 90.0f;
		txLogic.depths[1] = 160.0f;
		txLogic.depths[2] = 240.0f;
		txLogic.depths[3] = 305.0f;
		txLogic.clockRate = 40.0e6f;
		txLogic.decimations[0] = 9;
		txLogic.decimations[1] = 16;
		txLogic.decimations[2] = 24;
		txLogic.decimations[3] = 31;

		LookupTableBuilder lutBuilder05 = new LookupTableBuilder(5);
		// Copies exactly 256 entries into the existing lut array. If either array is shorter than
		// 256, this throws IndexOutOfBoundsException.
		System.arraycopy(lutBuilder05.build(), 0, txLogic.lut, 0, 256);

		ImageConfig.ExposureSettings prep = new ImageConfig.ExposureSettings(); 
		prep.primaryMode = 1;
		prep.primaryCount = 1;
		prep.primaryBands[0][0] = 20.0f; 
		prep.primaryBands[1][0] = 50.0f; 
		prep.primaryBands[2][0] = 70.0f; 
		prep.primaryBands[3][0] = 100.0f; 
		prep.secondaryMode = 1;
		prep.secondaryBands[0][0] = 40.0f; 
		prep.secondaryBands[1][0] = 60.0f; 
		prep.secondaryBands[2][0] = 80.0f; 
		prep.secondaryBands[3][0] = 100.0f; 

		prep.steerCount = 1;
		prep.minGain = 3.2f; 
		prep.maxGain = 4f; 
		
		ImageConfig.BufferParams post = new ImageConfig.BufferParams();
		post.mode = 1;
		post.bandCount = 4;
		post.bands[0] = 30.0f; 
		post.bands[1] = 60.0f; 
		post.bands[2] = 80.0f; 
		post.bands[3] = 100.0f; 

		post.filterLength = 20;
		post.blockSize = 16;

		// Integer arithmetic: 512 * 2 / 5 = 1024 / 5 = 204, truncated from 204.8.
		post.segmentLength = txLogic.sampleCount * 2 / 5;
		post.segmentCount = 16;
		post.windowSize = 64;
		post.rateCount = 4;
		post.rates[0] = 1250;
		post.rates[1] = 1600;
		post.rates[2] = 2500;
		post.rates[3] = 3200;
		post.bandwidth = 2.5f;
		post.channelCount = 16;
		post.shiftCount = 1;
		post.shifts[0] = 0;
		post.colorMode = 4;
		post.colorBands[0] = 30.0f; 
		post.colorBands[1] = 60.0f; 
		post.colorBands[2] = 80.0f; 
		post.colorBands[3] = 100.0f; 
		post.colorRateCount = 4;
		post.colorRates[0] = 1250;
		post.colorRates[1] = 1600;
		post.colorRates[2] = 2000;
		post.colorRates[3] = 2500;

		post.colorChannelCount = 8;
		post.colorBandwidth = 2.5f;
		post.colorShiftCount = 1;
		post.colorShifts[0] = 0;

		post.levelCount = 3; 
		post.levels[0] = 255;
		post.levels[1] = 128;
		post.levels[2] = 64;
		post.filterEnabled = true;
		post.outputEnabled = true;

		ImageConfig txDefaultStts = new ImageConfig();
		txDefaultStts.radio = txLogic;
		txDefaultStts.radioEnabled = true;
		txDefaultStts.exposure = prep;
		txDefaultStts.exposureEnabled = true;
		txDefaultStts.buffer = post;
		txDefaultStts.bufferEnabled = true;

		final ProbeConfig2 req = txDefaultStts.build(profileName);

		FrameProcessor nodeConfig = new FrameProcessor();
		// Single-mode table sized from the radio settings: 512 samples by 128 beams, with 32 as
		// the third argument.
		nodeConfig.imageSource = ModeTable2.of(txLogic.sampleCount, txLogic.beamCount, 32);

		LinkConfig chainConfig = new LinkConfig(); 

		// Focus and filter are off here. The BUILD_IN_PA configuration turns both on, with a focus
		// value of 24.
		chainConfig.setLevel(2); 
		chainConfig.setMode(2); 
		chainConfig.setFocus(false, -1);
		chainConfig.setFilterEnabled(false);

		nodeConfig.spectrumSource = CompounderFactory.create(chainConfig);
		nodeConfig.colorSource = SignalTransformer.create(chainConfig);
		nodeConfig.pwSource    = new BlockDataBuffer();
		nodeConfig.dopplerOverlay = new ZoomFrameEncoder();
		nodeConfig.scanConverter = new Buffers.AveragingFilter(0);

		req.profile = nodeConfig;

		return req;
	}


	/**
	 * Both configurations are registered in the order DEFAULT then BUILD_IN_PA. Each one's graph
	 * is linked under the matching ChainLinker role, so the request list and the links must stay
	 * in step.
	 */
	private ProbeNode buildProfile(String name) {
		String bmode = name + "." + ProbeConfig2.ScanMode.DEFAULT.toString();
		String build_in_pa = name + "." + ProbeConfig2.ScanMode.BUILD_IN_PA.toString();

		ProbeConfig2 modeBCfg = buildConfig(bmode);
		ProbeConfig2 modePACfg = buildAltConfig(build_in_pa);
		NodeGraph modeB = modeBCfg.config; 
		NodeGraph modePa = modePACfg.config;

		List<ProbeConfig2> requests = new ArrayList<ProbeConfig2>();
		requests.add(modeBCfg);
		requests.add(modePACfg);

		ScanItem chainNode = new ChainProcessor(true, false, requests, false);
		ChainLinker observer = new ChainLinker();
		observer.link(modeB, ProbeConfig2.ScanMode.DEFAULT.toString());
		observer.link(modePa, ProbeConfig2.ScanMode.BUILD_IN_PA.toString());
		chainNode.addObserver(observer);

		NodeGraph chain = NodeGraph.fromNodes(chainNode); 
		return new ProbeNode(name, chain, modeBCfg, modePACfg); 
	}

	@Override
	public Channel newSession(MessageCodec protocol) {
		// Each session gets its own graph from a fresh buildChain call rather than sharing
		// this.pipeline.
		UltrasoundDevice session = new UltrasoundDevice(protocol);
		session.setRegistry(ItemRegistry.forPipeline(buildChain())); // build the imaging chain
		session.setGainConfig(ProfileFactory.create());
		session.setDevice(this);

		return session;
	}

	@Override
	protected MessageCodec createProtocol() {
		return new CodecDefault();
	}


	/**
	 * Uses the profile at index 0, so profiles must be non-empty and hold a ProbeNode there. The
	 * graph order is channel set, then the switch, then the front end.
	 */
	protected NodeGraph buildChain() {
		int sessionIndex = 0;
		ScanItem dopplerNode = new BeamformerFrontEnd(false, false, profiles, sessionIndex);
		ChainCollector observer = new ChainCollector();
		dopplerNode.addObserver(observer);
		observer.bind(((ProbeNode) profiles.get(sessionIndex)).chain, ChainSlot.TRANS_A.toString());

		LiveSwitch guard = new LiveSwitch(true, true, false);

		return NodeGraph.fromNodes(new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(), BaseDevice.channelKey(deviceName)), guard, dopplerNode); 
	}

	ProbeConfig2 buildAltConfig(String profileName) {
		ImageConfig.RadioParams txLogic = new ImageConfig.RadioParams();
		txLogic.radius = 0.0f;
		// 1.3962634 rad is 80 degrees, wider than the 60 degrees of the default configuration.
		txLogic.angle = 1.3962634f;
		txLogic.linear = false;
		txLogic.beamCount = 128;
		txLogic.sampleCount = 512;
		// All four entries equal 40e6 divided by the decimation at the same index: 9, 13, 16 and
		// 20 give 4.444e6, 3.077e6, 2.5e6 and 2e6.
		txLogic.sampleRates[0] = 4.4444445E06f;
		txLogic.sampleRates[1] = 3.076923E06f;
		txLogic.sampleRates[2] = 2.5E06f;
		txLogic.sampleRates[3] = 2E06f;
		txLogic.lineSamples[0] = 512;
		txLogic.lineSamples[1] = 512;
		txLogic.lineSamples[2] = 512;
		txLogic.lineSamples[3] = 512;
		txLogic.depths[0] = 90.0f;
		txLogic.depths[1] = 130.0f;
		txLogic.depths[2] = 160.0f;
		txLogic.depths[3] = 200.0f;
		txLogic.clockRate = 40.0e6f;
		txLogic.decimations[0] = 9;
		txLogic.decimations[1] = 13;
		txLogic.decimations[2] = 16;
		txLogic.decimations[3] = 20;

		LookupTableBuilder lutBuilder05 = new LookupTableBuilder(5);
		System.arraycopy(lutBuilder05.build(), 0, txLogic.lut, 0, 256);

		ImageConfig.ExposureSettings prep = new ImageConfig.ExposureSettings(); 
		prep.primaryMode = 1;
		prep.primaryCount = 1;
		prep.primaryBands[0][0] = 50.0f; 
		prep.primaryBands[1][0] = 50.0f; 
		prep.primaryBands[2][0] = 80.0f; 
		prep.primaryBands[3][0] = 80.0f; 
		prep.secondaryMode = 1;
		prep.secondaryBands[0][0] = 50.0f; 
		prep.secondaryBands[1][0] = 50.0f; 
		prep.secondaryBands[2][0] = 80.0f; 
		prep.secondaryBands[3][0] = 80.0f; 

		prep.steerCount = 1;
		prep.minGain = 3.6f;
		prep.maxGain = 4f;

		ImageConfig.BufferParams post = new ImageConfig.BufferParams();
		post.mode = 1;
		post.bandCount = 4;
		post.bands[0] = 50.0f; 
		post.bands[1] = 50.0f; 
		post.bands[2] = 80.0f; 
		post.bands[3] = 80.0f; 

		post.filterLength = 20;
		post.blockSize = 16;

		post.segmentLength = txLogic.sampleCount * 2 / 5;
		post.segmentCount = 16;
		post.windowSize = 64;
		post.rateCount = 4;
		post.rates[0] = 2500;
		post.rates[1] = 3200;
		post.rates[2] = 4000;
		post.rates[3] = 5000;
		post.bandwidth = 2.5f;
		post.channelCount = 16;
		post.shiftCount = 1;
		post.shifts[0] = 0;
		post.colorMode = 4;
		post.colorBands[0] = 50.0f; 
		post.colorBands[1] = 50.0f; 
		post.colorBands[2] = 80.0f; 
		post.colorBands[3] = 80.0f; 
		post.colorRateCount = 4;
		post.colorRates[0] = 2000;
		post.colorRates[1] = 2500;
		post.colorRates[2] = 3200;
		post.colorRates[3] = 4000;

		post.colorChannelCount = 8;
		post.colorBandwidth = 2.5f;
		post.colorShiftCount = 1;
		post.colorShifts[0] = 0;

		post.levelCount = 3; 
		post.levels[0] = 255;
		post.levels[1] = 128;
		post.levels[2] = 64;
		post.filterEnabled = true;
		post.outputEnabled = true;

		ImageConfig txDefaultStts = new ImageConfig();
		txDefaultStts.radio = txLogic;
		txDefaultStts.radioEnabled = true;
		txDefaultStts.exposure = prep;
		txDefaultStts.exposureEnabled = true;
		txDefaultStts.buffer = post;
		txDefaultStts.bufferEnabled = true;

		final ProbeConfig2 req = txDefaultStts.build(profileName);

		FrameProcessor nodeConfig = new FrameProcessor();
		nodeConfig.imageSource = ModeTable2.of(txLogic.sampleCount, txLogic.beamCount, 32);

		LinkConfig chainConfig = new LinkConfig(); 

		// Fields are set directly here, where buildConfig uses the setters. step is set only in
		// this configuration.
		chainConfig.level = 2; 
		chainConfig.mode = 3; 
		chainConfig.step = 1; 
		chainConfig.setFocus(true, 24);
		chainConfig.filterEnabled = true;

		nodeConfig.spectrumSource = CompounderFactory.create(chainConfig);
		nodeConfig.colorSource = SignalTransformer.create(chainConfig);
		nodeConfig.pwSource    = new BlockDataBuffer();
		nodeConfig.dopplerOverlay = new ZoomFrameEncoder();
		nodeConfig.scanConverter = new Buffers.AveragingFilter(0);

		req.profile = nodeConfig;

		return req;
	}

	static class ZoomFrameEncoder extends SettingsPacketBuilder {
		// Copies the base packet into 8 bytes and ORs the zoom index into byte 4.
		@Override
		byte[] buildImagePacket(final UltrasoundDevice probe, boolean b) {
			// The result is always 8 bytes. A base packet longer than 8 throws
			// ArrayIndexOutOfBoundsException, and a shorter one leaves the tail zero.
			byte[] org = super.buildImagePacket(probe, b); 
			byte[] ext = new byte[8];
			for (int i = 0; i < org.length; i ++) {
				ext[i] = org[i];
			}
			int params = ext[4]; 
			// The ZOOM setting must be a ZoomCurve, or the cast throws. A null setting throws
			// NullPointerException on getDefaultIndex.
			int index = ((ZoomCurve)(probe.getSetting(Setting.SettingKey.ZOOM.toString()))).getDefaultIndex();
			// Only the low 8 bits of the index are used, and they are ORed into the existing byte
			// rather than replacing it. Sign extension from reading ext[4] is dropped by the cast
			// back to byte.
			params |= 0xff & index;
			ext[4] = (byte)(params); 
			return ext;
		}
	}
}
