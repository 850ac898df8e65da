package app.probe;

import app.probe.AveragingFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * SH-2C device on the Wi-Fi link. It has one probe with one default channel, and its sessions
 * apply GainCurve.
 */
class Sh2cWifiDevice extends BaseDevice
{
    /**
     * yStart is ignored. Only a yEnd of exactly 144 or 160 gives a nonzero gain, +7 and -7.
     */
    static class GainCurve implements GainFunction
    {
        @Override
        public float gainAt(int yStart, int yEnd)
        {
            if (yEnd == 144) {
                return 7.0F;
            }
            if (yEnd == 160) {
                return -7.0F;
            }
            return 0.0F;
        }
    }

    Sh2cWifiDevice(String rawName)
    {
        // Expects a space followed by at least two more characters. For example, "name A-123"
        // gives letter 'A' and displayName "WHP123". With no space, indexOf is -1, so the letter
        // comes from index 0 and the name from index 2.
        int spaceIndex = rawName.indexOf(" ");
        this.displayName = ("WHP" + rawName.substring(spaceIndex+3)).toUpperCase();
        this.model = "SH-2C";
        this.letter = rawName.charAt(spaceIndex + 1);
        this.rawName = rawName;
        // The probe is built before this.probes is set. buildPipeline reads probes.get(0), so it
        // must stay last.
        ProbeNode probe = createProbe(BaseDevice.ProbeType.PROBE_WIFI.toString() + "." + getId() + "." + ChainSlot.TRANS_DEFAULT.toString());
        this.probes = new ArrayList<>();
        this.probes.add(probe);
        this.pipeline = buildPipeline();
    }

    @Override
    public Channel createSession(MessageCodec messageCodec)
    {
        // Each session builds its own node graph rather than reusing this.pipeline.
        UltrasoundDevice result = new UltrasoundDevice(messageCodec);
        NodeGraph pipeline = buildPipeline();
        result.setSettingsManager(ItemRegistry.forPipeline(pipeline));
        ConfigHolder configHolder = ProfileFactory.create();
        configHolder.gainFunction = new GainCurve();
        result.setDataPipe(configHolder);
        result.owner = this;
        return result;
    }

    @Override
    protected MessageCodec createStatus()
    {
        return new CodecDefault();
    }

    public NodeGraph buildPipeline()
    {
        ScanItem frontEnd = new BeamformerFrontEnd(false, false, this.probes, 0);
        ChainCollector collector = new ChainCollector();
        frontEnd.addObserver(collector);
        // Only the probe at index 0 is registered with the collector.
        collector.register(((ProbeNode)this.probes.get(0)).config, ChainSlot.TRANS_DEFAULT.toString());
        LiveSwitch liveSwitch = new LiveSwitch(true, true, false);
        return NodeGraph.fromNodes(new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(), BaseDevice.deriveKey(this.rawName)), liveSwitch, frontEnd);
    }

    ProbeNode createProbe(String deviceTransKeyStr) 
    {
        ProbeConfig2 configProfile = createChannel(deviceTransKeyStr + "." + ProbeConfig2.ScanMode.DEFAULT.toString());
        NodeGraph config = configProfile.config;
        List probeConfigs = new ArrayList<>();
        probeConfigs.add(configProfile);
        ScanItem chainProcessor = new ChainProcessor(false, false, probeConfigs, false);
        ChainLinker linker = new ChainLinker();
        linker.link(config, ProbeConfig2.ScanMode.DEFAULT.toString());
        chainProcessor.addObserver(linker);
        NodeGraph pipeline = NodeGraph.fromNodes(chainProcessor);
      return new ProbeNode(deviceTransKeyStr, pipeline, configProfile);
    }

    ProbeConfig2 createChannel(String deviceScanTransKey)
    {
        ImageConfig.RadioParams radio = new ImageConfig.RadioParams();

        // Each freqs entry equals scale divided by the matching taps entry: 8e7/2 = 4e7, 8e7/4 =
        // 2e7, 8e7/6 = 4e7/3, 8e7/8 = 1e7. Change scale, taps and freqs together.
        radio.rate = 1e5F;
        radio.txGain = GainUtil.convert(19.2F);
        radio.enabled = true;
        radio.frequency = 19.2F;
        radio.lineCount = 128;
        radio.sampleCount = 512;
        radio.freqs[0] = 4e7F;
        radio.freqs[1] = 2e7F;
        radio.freqs[2] = 4e7F / 3F;
        radio.freqs[3] = 1e7F;
        radio.divisors[0] = 502;
        radio.divisors[1] = 502;
        radio.divisors[2] = 502;
        radio.divisors[3] = 502;
        radio.levels[0] = 10F;
        radio.levels[1] = 20F;
        radio.levels[2] = 30F;
        radio.levels[3] = 40F;
        radio.scale = 8e7F;
        radio.taps[0] = 2;
        radio.taps[1] = 4;
        radio.taps[2] = 6;
        radio.taps[3] = 8;
        radio.table = (new LookupTableBuilder(5)).build();
       
        ImageConfig.ExposureSettings image_exp_sets = new ImageConfig.ExposureSettings();

        image_exp_sets.kind = 0;
        image_exp_sets.channels = 1;
        image_exp_sets.levelsTable[0][0] = 3F;
        image_exp_sets.levelsTable[1][0] = 6F;
        image_exp_sets.levelsTable[2][0] = 12F;
        image_exp_sets.levelsTable[3][0] = 20F;
        image_exp_sets.presets = 1;
        image_exp_sets.presetTable[0][0] = 3F;
        image_exp_sets.presetTable[1][0] = 6F;
        image_exp_sets.presetTable[2][0] = 12F;
        image_exp_sets.presetTable[3][0] = 20F;
        image_exp_sets.minLevel = 16F;
        image_exp_sets.maxLevel = 20F;
        // steps equals the three offsets filled below.
        image_exp_sets.steps = 3;
        image_exp_sets.offsets[0] = 0;
        image_exp_sets.offsets[1] = 7;
        image_exp_sets.offsets[2] = -7;
         
        ImageConfig.BufferParams buff = new ImageConfig.BufferParams();
        buff.startIndex = 0;
        buff.channelCount = 4;
        buff.thresholds[0] = 3F;
        buff.thresholds[1] = 6F;
        buff.thresholds[2] = 12F;
        buff.thresholds[3] = 20F;
        buff.blockSize = 10;
        buff.hopSize = 16;
        // 512 / 2 = 256.
        buff.windowSize = radio.sampleCount / 2;
        buff.overlap = 16;
        buff.queueSize = 64;
        buff.bufferCount = 4;
        buff.sizes[0] = 1000;
        buff.sizes[1] = 1600;
        buff.sizes[2] = 2500;
        buff.sizes[3] = 4000;
        buff.threshold = 10F;
        buff.history = 16;
        // order and radius both equal the five entries filled in offsets and tapOffsets.
        buff.order = 5;
        buff.offsets[0] = 0;
        buff.offsets[1] = 7;
        buff.offsets[2] = 12;
        buff.offsets[3] = -7;
        buff.offsets[4] = -12;	
        buff.stages = 4;

        buff.gains[0] = 3F; 
        buff.gains[1] = 6F;
        buff.gains[2] = 12F;
        buff.gains[3] = 20F;
        // cutoffs fills as many entries as decimation, here eight.
        buff.decimation = 8;
        buff.cutoffs[0] = 1250;
        buff.cutoffs[1] = 2000;
        buff.cutoffs[2] = 3200;
        buff.cutoffs[3] = 4000;
        buff.cutoffs[4] = 2500;
        buff.cutoffs[5] = 4000;
        buff.cutoffs[6] = 6400;
        buff.cutoffs[7] = 8000;
        buff.limit = 8;
        buff.alpha = 10F;
        buff.radius = 5;
        buff.tapOffsets[0] = 0;
        buff.tapOffsets[1] = 7;
        buff.tapOffsets[2] = 12;
        buff.tapOffsets[3] = -7;
        buff.tapOffsets[4] = -12;
        // count equals the three weights filled below.
        buff.count = 3;
        buff.weights[0] = 255;
        buff.weights[1] = 128;
        buff.weights[2] = 64;
        buff.enabled = true;
        buff.active = true;
        
        ImageConfig.ColorSettings color = new ImageConfig.ColorSettings();
        color.fftSize = 256;
        color.bins = 128;
        color.stride = 32;
        color.maxBins = 128;
        color.binStride = 32;
        
        ImageConfig imgCfg = new ImageConfig();
        imgCfg.radio = radio;
        imgCfg.radioEnabled = true;
        imgCfg.exposure = image_exp_sets;
        imgCfg.exposureEnabled = true;
        imgCfg.buffer = buff;
        imgCfg.bufferEnabled = true;
        imgCfg.color = color;
        imgCfg.colorEnabled = true;

        ProbeConfig2 result = imgCfg.build(deviceScanTransKey);
        NodeGraph config = result.config;
        ScanItem compoundSetting = (ScanItem)config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());

        // The compound item may be missing or may not resolve. Only a resolved item gets its flag
        // set.
        if(compoundSetting != null && compoundSetting.resolveVisible() != null)
        {
            ((CompoundScanItem)compoundSetting.resolveVisible()).setFlagAndNotify(true);
        }

        FrameProcessor frameProcessor = new FrameProcessor();
        ModeTable2 modeTable = new ModeTable2();
        // B and BM use 256 lines and 0, while the other modes use lineCount 128 and 32. This
        // matches freq_proc_Set, which is built on fftSize 256 and registered only for B and BM.
        modeTable.put(Setting.ScanMode.MODE_B.toString(), radio.sampleCount, 256, 0);
        modeTable.put(Setting.ScanMode.MODE_BM.toString(), radio.sampleCount, 256, 0);
        modeTable.put(Setting.ScanMode.MODE_BC.toString(), radio.sampleCount, radio.lineCount, 32);
        modeTable.put(Setting.ScanMode.MODE_BP.toString(), radio.sampleCount, radio.lineCount, 32);
        modeTable.put(Setting.ScanMode.MODE_BD.toString(), radio.sampleCount, radio.lineCount, 32);
        frameProcessor.imageSource = modeTable;

        LinkConfig linkConfig = new LinkConfig();
        linkConfig.slots = 2;
        linkConfig.channelCount = 2;
        linkConfig.configure(false, -1);
        linkConfig.secure = false;
        frameProcessor.spectrumSource = CompounderFactory.create(linkConfig);
        frameProcessor.colorSource = SignalTransformer.create(linkConfig);
        frameProcessor.pwSource =  new BlockDataBuffer();
        frameProcessor.dopplerOverlay = new SettingsPacketBuilder();
        frameProcessor.scanConverter = new AveragingFilter(1);

        MasterCompounder masterCompounder = new MasterCompounder();
        float[] coefficient_array = new float[4];
        
        for(int i = 0;i<4;i++)
        {
            // Worked values: 770000/4e7 = 0.01925, 770000/2e7 = 0.0385, 770000/(4e7/3) = 0.05775,
            // 770000/1e7 = 0.077.
            coefficient_array[i] = (float)(770000d/(double)radio.freqs[i]);
        }
        MultiBandProcessor freq_proc_MB = new MultiBandProcessor(radio.lineCount, radio.sampleCount, radio.rate, radio.txGain, 7F,coefficient_array, 0.4F);
        MultiBandProcessor freq_proc_Set = new MultiBandProcessor(color.fftSize, radio.sampleCount, radio.rate, radio.txGain, 7F, coefficient_array, 0.4F);
        // freq_proc_MB, built on lineCount, is the default entry, and B and BM are registered to
        // freq_proc_Set.
        masterCompounder.registerDefault(freq_proc_MB);
        masterCompounder.register(freq_proc_Set, Setting.ScanMode.MODE_B.toString());
        masterCompounder.register(freq_proc_Set, Setting.ScanMode.MODE_BM.toString());
    
        frameProcessor.processor = masterCompounder;
        result.profile = frameProcessor;
        return result;
    }
}
