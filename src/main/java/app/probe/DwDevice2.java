/*
 * Describes one USB probe device. The constructor derives its code and letter from the name,
 * builds a single probe whose settings createSettings fills, and stores the pipeline from
 * buildChain. createSession wraps a codec in an UltrasoundDevice with a fresh settings graph from
 * buildChain and a ConfigHolder data pipe that uses ModeGain for steer degrees. createStatus
 * supplies that codec, a ProbeSession2 over an SlPresetTable socket. createSettings fixes the
 * signal, channel, band and harmonic tables and the frame processing chain, registering a separate
 * harmonic processor for the B and BM modes.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

class DwDevice2 extends BaseDevice
{
	DwDevice2(String name)
	{
		// The code is an upper-cased DWP prefix plus the text from two characters past the first
		// space, and the letter is the character right after that space; e.g. "Probe X-12ab" gives
		// letter X and code DWP12AB. Without a space indexOf is -1, so the letter is the first
		// character, and a name shorter than spaceIndex + 3 throws.
		int spaceIndex = name.indexOf(" ");
		super.code = ("DWP" + name.substring(spaceIndex + 3)).toUpperCase();
		super.model = "DW-L1S";
		super.letter = name.charAt(spaceIndex + 1);
		super.name = name;
		// The probe has to be in probes before buildChain runs, since buildChain reads
		// probes.get(0).
		ProbeNode probe = this.createProbe(BaseDevice.ProbeType.PROBE_USB.toString() +
				"." + super.getSuffix() +
				"." + ChainSlot.TRANS_DEFAULT.toString());
		List probeList = new ArrayList();
		super.probes = probeList;
		super.probes.add(probe);
		NodeGraph graph = this.buildChain();
		super.pipeline = graph;
	}

	// gain offset for the two status codes that carry one
	static class ModeGain implements GainFunction {
		@Override
		public float gainAt(int value, int flags) {
			// A status word of 144 gives +7 and 160 gives -7; every other word gives 0, and the
			// value argument is ignored.
			if (flags == 144) {
				return 7.0F;
			} else {
				return flags == 160 ? -7.0F : 0.0F;
			}
		}
	}

	@Override
	public Channel createSession(MessageCodec codec)
	{
		UltrasoundDevice device = new UltrasoundDevice(codec);
		// buildChain runs again here, so each session gets its own sequence, live toggle and
		// channel set, though all of them attach to the same probe's config graph.
		ItemRegistry registry = ItemRegistry.forPipeline(this.buildChain());
		device.setSettingsManager(registry);
		// installs a dataPipe
		ConfigHolder holder = UsbResponseFactory.create();
		holder.gainFunction = new ModeGain();
		device.setDataPipe(holder);
		device.device = this;
		return device;
	}

	@Override
	protected MessageCodec createStatus()
	{
		ProbeSession2 session = new ProbeSession2();
		SlPresetTable socket = new SlPresetTable();
		session.attachSocket(socket);
		return session;
	}

	public NodeGraph buildChain()
	{
		// The collector observes the sequence and is attached to the first probe's config under
		// TRANS_DEFAULT, the same slot name that appears in the probe's name.
		ScanItem sequence = new ControlledSequence(false, false, super.probes, 0);
		ChainCollector collector = new ChainCollector();
		sequence.addObserver(collector);
		NodeGraph probeConfig = ((ProbeNode)super.probes.get(0)).config;
		collector.attach(probeConfig, ChainSlot.TRANS_DEFAULT.toString());
		ToggleSetting liveToggle = new ToggleSetting(true, true, false);
		ChannelSet channelSet = new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(), BaseDevice.extractId(super.name));
		return NodeGraph.fromNodes(channelSet, liveToggle, sequence);
	}

	ProbeNode createProbe(String name)
	{
		// Wraps the single ProbeConfig2 in a ChainProcessor whose linker points at that config's
		// graph under DEFAULT; the ProbeNode keeps the new one-node graph together with the
		// settings.
		ProbeConfig2 settings = this.createSettings(name + "." + ProbeConfig2.ScanMode.DEFAULT.toString());
		NodeGraph graph = settings.config;
		ArrayList configs = new ArrayList();
		configs.add(settings);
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
		signal.startY = GainUtil.convert(38.4F);
		signal.enabled = true;
		signal.clockMhz = 38.4F;
		signal.width = 128;
		signal.height = 512;
		// The local names differ from the fields they alias: these four go into signal.gains,
		// which later divide 770000 to give rateFactors.
		float[] clockRates = signal.gains;
		clockRates[0] = 2.0E7F;
		clockRates[1] = 1.0E7F;
		clockRates[2] = 6.6666665E6F;
		clockRates[3] = 4000000.0F;
		int[] ranges = signal.levels;
		ranges[0] = 502;
		ranges[1] = 502;
		ranges[2] = 502;
		ranges[3] = 502;
		float[] delays = signal.scales;
		delays[0] = 20.0F;
		delays[1] = 40.0F;
		delays[2] = 60.0F;
		delays[3] = 100.0F;
		signal.rate = 4.0E7F;
		int[] steps = signal.delays;
		steps[0] = 2;
		steps[1] = 4;
		steps[2] = 6;
		steps[3] = 10;
		LookupTableBuilder tableBuilder = new LookupTableBuilder(5);
		signal.values = tableBuilder.build();
		BaseSettings.ChannelConfig channel = new BaseSettings.ChannelConfig();
		channel.mode = 0;
		channel.count = 2;
		// Each of the four rows gets channel.count = 2 entries, and harmonicOnCurves below has the
		// same shape.
		float[][] gainTable = channel.harmonicOffCurves;
		float[] row0 = gainTable[0];
		row0[0] = 6.0F;
		row0[1] = 15.0F;
		float[] row1 = gainTable[1];
		row1[0] = 9.0F;
		row1[1] = 20.0F;
		float[] row2 = gainTable[2];
		row2[0] = 12.0F;
		row2[1] = 25.0F;
		float[] row3 = gainTable[3];
		row3[0] = 15.0F;
		row3[1] = 30.0F;
		channel.secondaryCount = 2;
		float[][] gainTableAlt = channel.harmonicOnCurves;
		float[] altRow0 = gainTableAlt[0];
		altRow0[0] = 6.0F;
		altRow0[1] = 9.0F;
		float[] altRow1 = gainTableAlt[1];
		altRow1[0] = 9.0F;
		altRow1[1] = 15.0F;
		float[] altRow2 = gainTableAlt[2];
		altRow2[0] = 9.0F;
		altRow2[1] = 20.0F;
		float[] altRow3 = gainTableAlt[3];
		altRow3[0] = 12.0F;
		altRow3[1] = 25.0F;
		channel.threshold = 7.5F;
		channel.ratio = 10.0F;
		channel.selectMode = 3;
		int[] phaseOffsets = channel.selectList;
		phaseOffsets[0] = 0;
		phaseOffsets[1] = 7;
		phaseOffsets[2] = -7;
		BaseSettings.BandConfig band = new BaseSettings.BandConfig();
		band.focusStart = 0;
		band.rows = 4;
		float[] depths = band.points;
		depths[0] = 6.0F;
		depths[1] = 12.0F;
		depths[2] = 20.0F;
		depths[3] = 25.0F;
		band.offsetA = 10;
		band.scaleA = 16;
		// Half the signal height, so 256 for 512.
		band.scaleB = signal.height / 2;
		band.scaleC = 16;
		band.scaleD = 64;
		band.binCount = 4;
		int[] pulseFrequencies = band.binTable;
		pulseFrequencies[0] = 1250;
		pulseFrequencies[1] = 2000;
		pulseFrequencies[2] = 3200;
		pulseFrequencies[3] = 4000;
		band.speechLevel = 6.6666665F;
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
		mixWeights[0] = 6.0F;
		mixWeights[1] = 12.0F;
		mixWeights[2] = 20.0F;
		mixWeights[3] = 25.0F;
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
		band.focusDepth = 8.0F;
		band.sampleCount = 4;
		float[] rateWeights = band.samples;
		rateWeights[0] = 5.0F;
		rateWeights[1] = 5.0F;
		rateWeights[2] = 5.0F;
		rateWeights[3] = 4.44444466F;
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
		harmonic.baseFreq = 256;
		harmonic.harmonicFreq = 128;
		harmonic.step = 32;
		harmonic.pulseFreq = 128;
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
		// The compound node is looked up by key in the built profile; when it has a visible item,
		// that item must be a CompoundScanItem, and its flag is set true with notification.
		ScanItem compound = (ScanItem) probeConfig.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());
		if (compound != null && compound.resolveVisible() != null) {
			((CompoundScanItem) compound.resolveVisible()).setFlagAndNotify(true);
		}

		FrameProcessor frame = new FrameProcessor();

		ModeTable2 modeTable = new ModeTable2();
		// B and BM use 256 columns with a last argument of 0, which matches harmonic.baseFreq, the
		// first argument of the harmonic processor; BC, BP and BD use signal.width (128) and 32.
		modeTable.addMode(Setting.ScanMode.MODE_B.toString(), signal.height, 256, 0);
		modeTable.addMode(Setting.ScanMode.MODE_BM.toString(), signal.height, 256, 0);
		modeTable.addMode(Setting.ScanMode.MODE_BC.toString(), signal.height, signal.width, 32);
		modeTable.addMode(Setting.ScanMode.MODE_BP.toString(), signal.height, signal.width, 32);
		modeTable.addMode(Setting.ScanMode.MODE_BD.toString(), signal.height, signal.width, 32);
		frame.imageSource = modeTable;
		LinkConfig link = new LinkConfig();
		link.lanes = 2;
		link.channels = 2;
		// Both sources below are created from this same link after it is configured and disabled.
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
		// 770000 divided by each signal.gains entry: 2e7 gives 0.0385, 1e7 gives 0.077, about
		// 6.67e6 gives about 0.1155, and 4e6 gives 0.1925.
		for(int i = 0; i < 4; ++i) {
			rateFactors[i] = (float)(770000.0D / (double)signal.gains[i]);
		}

		MultiBandProcessor mainProcessor = new MultiBandProcessor(signal.width, signal.height, signal.startX, signal.startY, 7.0F, rateFactors, 1.0F);
		MultiBandProcessor harmonicProcessor = new MultiBandProcessor(harmonic.baseFreq, signal.height, signal.startX, signal.startY, 7.0F, rateFactors, 1.0F);
		// Modes without their own registration fall to mainProcessor, while B and BM share the
		// single harmonicProcessor instance.
		compounder.registerDefault(mainProcessor);
		compounder.register(harmonicProcessor, Setting.ScanMode.MODE_B.toString());
		compounder.register(harmonicProcessor, Setting.ScanMode.MODE_BM.toString());
		frame.processor = compounder;
		// The frame processor is stored as the returned config's profile.
		probeConfig.profile = frame;
		return probeConfig;
	}
}
