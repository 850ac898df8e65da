/*
 * Describes a single-probe USB device built like DwDevice2 but with its own tables. The
 * constructor derives code and letter from the name and stores the pipeline from buildChain.
 * createSession pairs an UltrasoundDevice with a ConfigHolder data pipe that uses BitMaskGain, and
 * createStatus attaches a fresh UlcUsbDevice to a ProbeSession2. createSettings fills one-column
 * channel curves, filter weights and the other band tables, then builds the frame chain with
 * ModeTable2.create and a harmonic processor for the B and BM modes.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

class UlcDevice extends BaseDevice
{
	UlcDevice(String name)
	{
		// Works as in DwDevice2 but with a ULC prefix: "Probe X-12ab" gives letter X and code
		// ULC12AB, and a name shorter than spaceIndex + 3 throws.
		int spaceIndex = name.indexOf(" ");
		super.code = ("ULC" + name.substring(spaceIndex + 3)).toUpperCase();
		super.model = "UL-15";
		super.letter = name.charAt(spaceIndex + 1);
		super.name = name;
		ProbeNode probe = this.createProbe(BaseDevice.ProbeType.PROBE_USB.toString() +
				"." + super.getSuffix() +
				"." + ChainSlot.TRANS_DEFAULT.toString());
		List probeList = new ArrayList();
		super.probes = probeList;
		// probes has to hold the probe before buildChain, which reads probes.get(0).
		super.probes.add(probe);
		NodeGraph graph = this.buildChain();
		super.pipeline = graph;
	}

	// gain offset taken from the low nibble of the status code when its high bit is set
	static class BitMaskGain implements GainFunction {
		@Override
		public float gainAt(int value, int flags) {
			// Only status words with bit 0x80 set give an offset, taken from the low four bits:
			// 0x81 (129) gives +7, 0x83 (131) gives -7, and anything else gives 0.
			if ((flags & 128) > 0) {
				int mode = flags & 15;
				if (mode == 1) {
					return 7.0F;
				}

				if (mode == 3) {
					return -7.0F;
				}
			}

			return 0.0F;
		}
	}

	@Override
	public Channel createSession(MessageCodec codec)
	{
		UltrasoundDevice device = new UltrasoundDevice(codec);
		// Each session gets a fresh graph, which still shares the probe's config graph.
		device.setSettingsManager(ItemRegistry.forPipeline(this.buildChain()));
		// installs a dataPipe
		ConfigHolder holder = UsbResponseFactory.create();
		holder.gainFunction = new BitMaskGain();
		device.setDataPipe(holder);
		device.device = this;
		return device;
	}

	@Override
	protected MessageCodec createStatus()
	{
		ProbeSession2 session = new ProbeSession2();
		session.attachSocket(new UlcUsbDevice());
		return session;
	}

	public NodeGraph buildChain()
	{
		// Unlike DwDevice2, the second flag is true and the collector attaches under TRANS_A,
		// while the probe name built in the constructor carries TRANS_DEFAULT.
		ScanItem sequence = new ControlledSequence(false, true, super.probes, 0);
		ChainCollector collector = new ChainCollector();
		sequence.addObserver(collector);
		NodeGraph probeConfig = ((ProbeNode)super.probes.get(0)).config;
		collector.attach(probeConfig, ChainSlot.TRANS_A.toString());
		ToggleSetting liveToggle = new ToggleSetting(true, true, false);
		ChannelSet channelSet = new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(), BaseDevice.extractId(super.name));
		return NodeGraph.fromNodes(channelSet, liveToggle, sequence);
	}

	ProbeNode createProbe(String name)
	{
		ProbeConfig2 settings = this.createSettings(name + "." + ProbeConfig2.ScanMode.DEFAULT.toString());
		NodeGraph graph = settings.config;
		ArrayList configs = new ArrayList();
		configs.add(settings);
		// Uses the same wrapping as DwDevice2: one ProbeConfig2 inside a ChainProcessor linked
		// under DEFAULT.
		ScanItem processor = new ChainProcessor(false, false, configs, false);
		ChainLinker linker = new ChainLinker();
		linker.attach(graph, ProbeConfig2.ScanMode.DEFAULT.toString());
		processor.addObserver(linker);
		graph = NodeGraph.fromNodes(processor);
		return new ProbeNode(name, graph, settings);
	}

	ProbeConfig2 createSettings(String name)
	{
		BaseSettings.SignalConfig signal = new BaseSettings.SignalConfig();
		signal.startX = 100000.0F;
		signal.startY = GainUtil.convert(14.4F);
		signal.enabled = true;
		signal.clockMhz = 19.2F;
		signal.width = 192;
		signal.height = 512;
		// This aliases signal.gains; these values divide 770000 for rateFactors below.
		float[] clockRates = signal.gains;
		clockRates[0] = 4.0E7F;
		clockRates[1] = 2.0E7F;
		clockRates[2] = 1.33333328E7F;
		clockRates[3] = 1.0E7F;
		int[] ranges = signal.levels;
		ranges[0] = 502;
		ranges[1] = 502;
		ranges[2] = 502;
		ranges[3] = 502;
		float[] delays = signal.scales;
		delays[0] = 10.0F;
		delays[1] = 20.0F;
		delays[2] = 30.0F;
		delays[3] = 40.0F;
		signal.rate = 8.0E7F;
		int[] steps = signal.delays;
		steps[0] = 2;
		steps[1] = 4;
		steps[2] = 6;
		steps[3] = 8;
		LookupTableBuilder tableBuilder = new LookupTableBuilder(5);
		signal.values = tableBuilder.build();
		BaseSettings.ChannelConfig channel = new BaseSettings.ChannelConfig();
		channel.mode = 0;
		channel.count = 1;
		// channel.count is 1, so only column 0 of each of the four rows is set, here and in
		// harmonicOnCurves.
		float[][] gainTable = channel.harmonicOffCurves;
		gainTable[0][0] = 3.0F;
		gainTable[1][0] = 6.0F;
		gainTable[2][0] = 12.0F;
		gainTable[3][0] = 20.0F;
		channel.secondaryCount = 1;
		float[][] gainTableAlt = channel.harmonicOnCurves;
		gainTableAlt[0][0] = 3.0F;
		gainTableAlt[1][0] = 6.0F;
		gainTableAlt[2][0] = 12.0F;
		gainTableAlt[3][0] = 20.0F;
		channel.threshold = 16.0F;
		channel.ratio = 20.0F;
		channel.selectMode = 3;
		int[] phaseOffsets = channel.selectList;
		phaseOffsets[0] = 0;
		phaseOffsets[1] = 7;
		phaseOffsets[2] = -7;
		BaseSettings.BandConfig band = new BaseSettings.BandConfig();
		band.focusStart = 0;
		band.rows = 4;
		float[] depths = band.points;
		depths[0] = 3.0F;
		depths[1] = 6.0F;
		depths[2] = 12.0F;
		depths[3] = 20.0F;
		band.offsetA = 10;
		band.scaleA = 16;
		// 256 for a height of 512.
		band.scaleB = signal.height / 2;
		band.scaleC = 16;
		band.scaleD = 64;
		band.binCount = 4;
		int[] pulseFrequencies = band.binTable;
		pulseFrequencies[0] = 1600;
		pulseFrequencies[1] = 3200;
		pulseFrequencies[2] = 4000;
		pulseFrequencies[3] = 6400;
		band.speechLevel = 10.0F;
		// filterOrder and filterWeights are set only for this device, not in DwDevice2's
		// createSettings.
		band.filterOrder = 4;
		float[] filterWeights = band.filterWeights;
		filterWeights[0] = 13.0F;
		filterWeights[1] = 10.0F;
		filterWeights[2] = 10.0F;
		filterWeights[3] = 10.0F;
		band.stageCount = 16;
		band.valueCount = 5;
		int[] phaseShifts = band.valueList;
		phaseShifts[0] = 0;
		phaseShifts[1] = 7;
		phaseShifts[2] = 12;
		phaseShifts[3] = -7;
		phaseShifts[4] = -12;
		band.rowCount = 4;
		float[] mixWeights = band.rowValues;
		mixWeights[0] = 3.0F;
		mixWeights[1] = 6.0F;
		mixWeights[2] = 12.0F;
		mixWeights[3] = 20.0F;
		band.channelCount = 8;
		int[] frameRates = band.channelRanges;
		frameRates[0] = 1250;
		frameRates[1] = 2000;
		frameRates[2] = 3200;
		frameRates[3] = 4000;
		frameRates[4] = 2500;
		frameRates[5] = 4000;
		frameRates[6] = 6400;
		frameRates[7] = 8000;
		band.channelScale = 8;
		band.focusDepth = 10.0F;
		band.sampleCount = 4;
		float[] rateWeights = band.samples;
		rateWeights[0] = 13.0F;
		rateWeights[1] = 10.0F;
		rateWeights[2] = 10.0F;
		rateWeights[3] = 10.0F;
		band.pathCount = 5;
		int[] levelOffsets = band.pathAngles;
		levelOffsets[0] = 0;
		levelOffsets[1] = 7;
		levelOffsets[2] = 12;
		levelOffsets[3] = -7;
		levelOffsets[4] = -12;
		band.depthCount = 3;
		int[] levelValues = band.weights;
		levelValues[0] = 255;
		levelValues[1] = 128;
		levelValues[2] = 64;
		band.enabled = true;
		band.compressEnabled = true;
		BaseSettings.HarmonicConfig harmonic = new BaseSettings.HarmonicConfig();
		// baseFreq equals signal.width (192), so harmonicProcessor gets the same first argument as
		// mainProcessor.
		harmonic.baseFreq = 192;
		harmonic.harmonicFreq = 192;
		harmonic.step = 32;
		harmonic.pulseFreq = 192;
		harmonic.powerStep = 32;
		ProfileBuilder builder = new ProfileBuilder();
		builder.signal = signal;
		builder.signalEnabled = true;
		builder.channel = channel;
		builder.extended = true;
		builder.band = band;
		builder.main = true;
		builder.harmonic = harmonic;
		builder.noiseFlag = true;
		ProbeConfig2 probeConfig = builder.build(name);
		ScanItem compound = (ScanItem) probeConfig.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());

		// When the compound node has a visible item, it has to be a CompoundScanItem, and its flag
		// is set true with notification.
		if (compound != null && compound.resolveVisible() != null) {
			((CompoundScanItem) compound.resolveVisible()).setFlagAndNotify(true);
		}

		FrameProcessor frame = new FrameProcessor();
		// image source
		frame.imageSource = ModeTable2.create(signal.height, signal.width, 32);
		LinkConfig link = new LinkConfig();
		link.lanes = 2;
		link.channels = 2;
		// Both the spectrum and color sources are created from this link after configure runs and
		// enabled is set false.
		link.configure(false, -1);
		link.enabled = false;
		frame.spectrumSource = CompounderFactory.create(link);
		frame.colorSource = SignalTransformer.create(link);
		BlockDataBuffer pwBuffer = new BlockDataBuffer();
		frame.pwSource = pwBuffer;
		FrameEncoder encoder = new FrameEncoder();
		frame.dopplerOverlay = encoder;
		AveragingFilter filter = new AveragingFilter(1);
		frame.scanConverter = filter;
		MasterCompounder compounder = new MasterCompounder();
		float[] rateFactors = new float[4];
		for(int i = 0; i < 4; ++i)
		{
			// 770000 over each gain: 4e7 gives 0.01925, 2e7 gives 0.0385, about 1.33e7 gives about
			// 0.05775, and 1e7 gives 0.077.
			float factor = (float)(770000.0 / (double) signal.gains[i]);
			rateFactors[i] = factor;
		}

		MultiBandProcessor mainProcessor = new MultiBandProcessor(signal.width,
				signal.height, signal.startX,
				signal.startY, 7.0F, rateFactors, 1.0F);
		MultiBandProcessor harmonicProcessor = new MultiBandProcessor(harmonic.baseFreq,
				signal.height, signal.startX,
				signal.startY, 7.0F, rateFactors, 1.0F);
		// Other modes use mainProcessor, while B and BM share the one harmonicProcessor.
		compounder.registerDefault(mainProcessor);
		compounder.register(harmonicProcessor, Setting.ScanMode.MODE_B.toString());
		compounder.register(harmonicProcessor, Setting.ScanMode.MODE_BM.toString());
		frame.processor = compounder;
		// The frame chain is returned as the config's profile.
		probeConfig.profile = frame;
		return probeConfig;
	}
}
