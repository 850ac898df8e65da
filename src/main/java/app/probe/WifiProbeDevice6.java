/*
 * Builds the device description for a PROBE_WIFI probe carrying two scan profiles, DEFAULT and
 * BUILD_IN_PA. The constructor parses the name, builds one ProbeNode holding both configs, and
 * then builds the pipeline from probes. buildConfig and buildAltConfig fill the same settings
 * blocks with different numbers. Their link settings differ most: the default disables the link
 * with configure(false, -1), while the alternate uses three channels, mode 1, configure(true, 24)
 * and enables it. Both attach ZoomFrameEncoder, which widens the base image packet to 8 bytes and
 * merges the zoom index into byte 4. Each session gets a freshly built graph and a ProfileFactory
 * data pipe.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

public class WifiProbeDevice6 extends BaseDevice {

	/**
	 * Parses the name the same way as the USB device but with the "DWP" prefix and no
	 * upper-casing, so the suffix keeps its case. For example, "AB C123456" gives the letter 'C'
	 * and the code "DWP23456".
	 */
	public WifiProbeDevice6(String name) { 
		int i = name.indexOf(" ");
		code = "DWP" + name.substring(i + 3);
		model = "DW-C1S";
		letter = name.charAt(i + 1);
		this.name = name;

		String profileName = BaseDevice.ProbeType.PROBE_WIFI.toString() + "." + getSuffix() + "."
				+ ChainSlot.TRANS_DEFAULT.toString();

		ProbeNode probeProfile = buildProfile(profileName);
		probes = new ArrayList<>();
		probes.add(probeProfile);

		// Must follow the probes assignment because buildChain reads probes.get(0).
		this.pipeline = buildChain();
	}

	/**
	 * Settings for the DEFAULT scan mode. No harmonic block or noise flag is set on the builder
	 * here, unlike the USB device.
	 */
	private ProbeConfig2 buildConfig(String profileName) {
		BaseSettings.SignalConfig txLogic = new BaseSettings.SignalConfig();
		txLogic.startX = 60.0f;
		txLogic.startY = 1.0471976f;
		txLogic.enabled = false;
		txLogic.width = 128;
		txLogic.height = 512;
		txLogic.gains[0] = 4.4444445E06f;
		txLogic.gains[1] = 2.5E06f;
		txLogic.gains[2] = 1.6666666E06f;
		txLogic.gains[3] = 1.3114754E06f;
		txLogic.levels[0] = 512;
		txLogic.levels[1] = 512;
		txLogic.levels[2] = 512;
		txLogic.levels[3] = 512;
		txLogic.scales[0] = 90.0f;
		txLogic.scales[1] = 160.0f;
		txLogic.scales[2] = 240.0f;
		txLogic.scales[3] = 305.0f;
		txLogic.rate = 40.0e6f;
		txLogic.delays[0] = 9;
		txLogic.delays[1] = 16;
		txLogic.delays[2] = 24;
		txLogic.delays[3] = 31;

		LookupTableBuilder lutBuilder05 = new LookupTableBuilder(5);
		// Copies 256 entries into the existing txLogic.values array instead of replacing the
		// reference, so both the built table and that array must hold at least 256 entries.
		System.arraycopy(lutBuilder05.build(), 0, txLogic.values, 0, 256);

		BaseSettings.ChannelConfig prep = new BaseSettings.ChannelConfig(); 
		prep.mode = 1;
		prep.count = 1;
		prep.harmonicOffCurves[0][0] = 20.0f; 
		prep.harmonicOffCurves[1][0] = 50.0f; 
		prep.harmonicOffCurves[2][0] = 70.0f; 
		prep.harmonicOffCurves[3][0] = 100.0f; 
		prep.secondaryCount = 1;
		prep.harmonicOnCurves[0][0] = 40.0f; 
		prep.harmonicOnCurves[1][0] = 60.0f; 
		prep.harmonicOnCurves[2][0] = 80.0f; 
		prep.harmonicOnCurves[3][0] = 100.0f; 

		prep.selectMode = 1;
		prep.threshold = 3.2f; 
		prep.ratio = 4f; 
		
		BaseSettings.BandConfig post = new BaseSettings.BandConfig();
		post.focusStart = 1;
		post.rows = 4;
		post.points[0] = 30.0f; 
		post.points[1] = 60.0f; 
		post.points[2] = 80.0f; 
		post.points[3] = 100.0f; 

		post.offsetA = 20;
		post.scaleA = 16;

		// 512 * 2 / 5 in integer arithmetic gives 204, with the fraction of 204.8 dropped.
		post.scaleB = txLogic.height * 2 / 5;
		post.scaleC = 16;
		post.scaleD = 64;
		post.binCount = 4;
		post.binTable[0] = 1250;
		post.binTable[1] = 1600;
		post.binTable[2] = 2500;
		post.binTable[3] = 3200;
		post.speechLevel = 2.5f;
		post.stageCount = 16;
		// Only one value entry and, further down, one path angle are used here, where the USB
		// profile uses five.
		post.valueCount = 1;
		post.valueList[0] = 0;
		post.rowCount = 4;
		post.rowValues[0] = 30.0f; 
		post.rowValues[1] = 60.0f; 
		post.rowValues[2] = 80.0f; 
		post.rowValues[3] = 100.0f; 
		post.channelCount = 4;
		post.channelRanges[0] = 1250;
		post.channelRanges[1] = 1600;
		post.channelRanges[2] = 2000;
		post.channelRanges[3] = 2500;

		post.channelScale = 8;
		post.focusDepth = 2.5f;
		post.pathCount = 1;
		post.pathAngles[0] = 0;

		post.depthCount = 3; 
		post.weights[0] = 255;
		post.weights[1] = 128;
		post.weights[2] = 64;
		post.enabled = true;
		post.compressEnabled = true;

		BaseSettings txDefaultStts = new ProfileBuilder();
		txDefaultStts.signal = txLogic;
		txDefaultStts.signalEnabled = true;
		txDefaultStts.channel = prep;
		txDefaultStts.extended = true;
		txDefaultStts.band = post;
		txDefaultStts.main = true;

		final ProbeConfig2 req = txDefaultStts.build(profileName);

		FrameProcessor nodeConfig = new FrameProcessor();
		// A single table from ModeTable2.create covers every mode here, using height 512, width
		// 128 and 32.
		nodeConfig.imageSource = ModeTable2.create(txLogic.height, txLogic.width, 32);

		LinkConfig chainConfig = new LinkConfig(); 

		chainConfig.lanes = 2; 
		chainConfig.channels = 2; 
		// Configured and disabled before being handed to both factories below, matching the USB
		// default profile.
		chainConfig.configure(false, -1);
		chainConfig.enabled = false;

		nodeConfig.spectrumSource = CompounderFactory.create(chainConfig);
		nodeConfig.colorSource = SignalTransformer.create(chainConfig);
		nodeConfig.pwSource    = new BlockDataBuffer();
		nodeConfig.dopplerOverlay = new ZoomFrameEncoder();
		// Here the averaging filter gets 0, where the USB device passes 1.
		nodeConfig.scanConverter = new AveragingFilter(0);

		req.profile = nodeConfig;

		return req;
	}


	/**
	 * Builds both mode configs, lists DEFAULT before BUILD_IN_PA, and maps each mode key to its
	 * own config graph through one ChainLinker. The ProbeNode receives the two configs in the same
	 * order.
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
		observer.attach(modeB, ProbeConfig2.ScanMode.DEFAULT.toString());
		observer.attach(modePa, ProbeConfig2.ScanMode.BUILD_IN_PA.toString());
		chainNode.addObserver(observer);

		NodeGraph chain = NodeGraph.fromNodes(chainNode); 
		return new ProbeNode(name, chain, modeBCfg, modePACfg); 
	}

	@Override
	public Channel createSession(MessageCodec protocol) {
		UltrasoundDevice session = new UltrasoundDevice(protocol);
		session.setSettingsManager(ItemRegistry.forPipeline(buildChain())); // build the imaging chain
		session.setDataPipe(ProfileFactory.create());
		session.device = this;

		return session;
	}

	@Override
	protected MessageCodec createStatus() {
		return new CodecDefault();
	}


	/**
	 * Same layout as the USB chain, but it uses a BeamformerFrontEnd, a LiveSwitch guard, and
	 * links probe 0's graph under the TRANS_A key rather than TRANS_DEFAULT. It throws if probes
	 * is empty.
	 */
	protected NodeGraph buildChain() {
		int sessionIndex = 0;
		ScanItem dopplerNode = new BeamformerFrontEnd(false, false, probes, sessionIndex);
		ChainCollector observer = new ChainCollector();
		dopplerNode.addObserver(observer);
		observer.attach(((ProbeNode) probes.get(sessionIndex)).config, ChainSlot.TRANS_A.toString());

		LiveSwitch guard = new LiveSwitch(true, true, false);

		return NodeGraph.fromNodes(new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(), BaseDevice.extractId(this.name)), guard, dopplerNode); 
	}

	/**
	 * Settings for the BUILD_IN_PA mode. The structure matches buildConfig, with different signal,
	 * curve and band numbers and an enabled, three-channel link configuration.
	 */
	ProbeConfig2 buildAltConfig(String profileName) {
		BaseSettings.SignalConfig txLogic = new BaseSettings.SignalConfig();
		txLogic.startX = 0.0f;
		txLogic.startY = 1.3962634f;
		txLogic.enabled = false;
		txLogic.width = 128;
		txLogic.height = 512;
		txLogic.gains[0] = 4.4444445E06f;
		txLogic.gains[1] = 3.076923E06f;
		txLogic.gains[2] = 2.5E06f;
		txLogic.gains[3] = 2E06f;
		txLogic.levels[0] = 512;
		txLogic.levels[1] = 512;
		txLogic.levels[2] = 512;
		txLogic.levels[3] = 512;
		txLogic.scales[0] = 90.0f;
		txLogic.scales[1] = 130.0f;
		txLogic.scales[2] = 160.0f;
		txLogic.scales[3] = 200.0f;
		txLogic.rate = 40.0e6f;
		txLogic.delays[0] = 9;
		txLogic.delays[1] = 13;
		txLogic.delays[2] = 16;
		txLogic.delays[3] = 20;

		LookupTableBuilder lutBuilder05 = new LookupTableBuilder(5);
		// The same 256-entry in-place copy as in buildConfig, with the same size requirement.
		System.arraycopy(lutBuilder05.build(), 0, txLogic.values, 0, 256);

		BaseSettings.ChannelConfig prep = new BaseSettings.ChannelConfig(); 
		prep.mode = 1;
		prep.count = 1;
		prep.harmonicOffCurves[0][0] = 50.0f; 
		prep.harmonicOffCurves[1][0] = 50.0f; 
		prep.harmonicOffCurves[2][0] = 80.0f; 
		prep.harmonicOffCurves[3][0] = 80.0f; 
		prep.secondaryCount = 1;
		prep.harmonicOnCurves[0][0] = 50.0f; 
		prep.harmonicOnCurves[1][0] = 50.0f; 
		prep.harmonicOnCurves[2][0] = 80.0f; 
		prep.harmonicOnCurves[3][0] = 80.0f; 

		prep.selectMode = 1;
		prep.threshold = 3.6f;
		prep.ratio = 4f;

		BaseSettings.BandConfig post = new BaseSettings.BandConfig();
		post.focusStart = 1;
		post.rows = 4;
		post.points[0] = 50.0f; 
		post.points[1] = 50.0f; 
		post.points[2] = 80.0f; 
		post.points[3] = 80.0f; 

		post.offsetA = 20;
		post.scaleA = 16;

		// Again 512 * 2 / 5 = 204 in integer arithmetic.
		post.scaleB = txLogic.height * 2 / 5;
		post.scaleC = 16;
		post.scaleD = 64;
		post.binCount = 4;
		post.binTable[0] = 2500;
		post.binTable[1] = 3200;
		post.binTable[2] = 4000;
		post.binTable[3] = 5000;
		post.speechLevel = 2.5f;
		post.stageCount = 16;
		post.valueCount = 1;
		post.valueList[0] = 0;
		post.rowCount = 4;
		post.rowValues[0] = 50.0f; 
		post.rowValues[1] = 50.0f; 
		post.rowValues[2] = 80.0f; 
		post.rowValues[3] = 80.0f; 
		post.channelCount = 4;
		post.channelRanges[0] = 2000;
		post.channelRanges[1] = 2500;
		post.channelRanges[2] = 3200;
		post.channelRanges[3] = 4000;

		post.channelScale = 8;
		post.focusDepth = 2.5f;
		post.pathCount = 1;
		post.pathAngles[0] = 0;

		post.depthCount = 3; 
		post.weights[0] = 255;
		post.weights[1] = 128;
		post.weights[2] = 64;
		post.enabled = true;
		post.compressEnabled = true;

		BaseSettings txDefaultStts = new ProfileBuilder();
		txDefaultStts.signal = txLogic;
		txDefaultStts.signalEnabled = true;
		txDefaultStts.channel = prep;
		txDefaultStts.extended = true;
		txDefaultStts.band = post;
		txDefaultStts.main = true;

		final ProbeConfig2 req = txDefaultStts.build(profileName);

		FrameProcessor nodeConfig = new FrameProcessor();
		nodeConfig.imageSource = ModeTable2.create(txLogic.height, txLogic.width, 32);

		LinkConfig chainConfig = new LinkConfig(); 

		chainConfig.lanes = 2; 
		// Unlike the default profile, the link uses three channels and mode 1, and is configured
		// with true and 24 and then enabled.
		chainConfig.channels = 3; 
		chainConfig.mode = 1; 
		chainConfig.configure(true, 24);
		chainConfig.enabled = true;

		nodeConfig.spectrumSource = CompounderFactory.create(chainConfig);
		nodeConfig.colorSource = SignalTransformer.create(chainConfig);
		nodeConfig.pwSource    = new BlockDataBuffer();
		nodeConfig.dopplerOverlay = new ZoomFrameEncoder();
		nodeConfig.scanConverter = new AveragingFilter(0);

		req.profile = nodeConfig;

		return req;
	}

	/**
	 * Extends the base image packet for the zoom setting; both Wi-Fi profiles use it as their
	 * Doppler overlay.
	 */
	static class ZoomFrameEncoder extends SettingsPacketBuilder {
		// Copies the base packet into 8 bytes and ORs the zoom index into byte 4.
		@Override
		byte[] buildImagePacket(final UltrasoundDevice probe, boolean b) {
			byte[] org = super.buildImagePacket(probe, b); 
			// A base packet longer than 8 bytes makes the copy loop throw. Shorter packets leave
			// the trailing bytes zero, so byte 4 starts at zero if the base packet has fewer than
			// five bytes.
			byte[] ext = new byte[8];
			for (int i = 0; i < org.length; i ++) {
				ext[i] = org[i];
			}
			// The byte is sign-extended to int, but the cast back keeps only the low 8 bits, so
			// the OR result is unaffected. For example, 0x10 with index 3 gives 0x13.
			int params = ext[4]; 
			// The ZOOM setting must be a ZoomCurve or the cast throws; only the low 8 bits of its
			// default index are merged.
			int index = ((ZoomCurve)(probe.getSetting(Setting.SettingKey.ZOOM.toString()))).getDefaultIndex();
			params |= 0xff & index;
			ext[4] = (byte)(params); 
			return ext;
		}
	}
}
