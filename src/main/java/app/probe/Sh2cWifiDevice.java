/*
 * Describes one wireless probe model as a device with a single probe. The constructor derives code
 * and letter from the raw name, builds one ProbeNode through createProbe and createChannel, and
 * then builds the device pipeline from that probe. createChannel fills the signal, channel, band
 * and harmonic settings groups, builds a ProbeConfig2 from them and attaches a FrameProcessor
 * whose mode table and compounders reuse those same values. createSession wraps a status codec in
 * an UltrasoundDevice with a freshly built pipeline and a gain curve.
 */
package app.probe;

import app.probe.AveragingFilter;

import java.util.ArrayList;
import java.util.List;

class Sh2cWifiDevice extends BaseDevice
{
    /**
     * yStart is ignored and only two yEnd values get an offset: 144 gives 7, 160 gives -7, and
     * every other value gives 0.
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

    /**
     * The code is "WHP" plus the text starting three characters after the first space, in upper
     * case, and the letter is the character right after that space. For "AB C123": space at 2,
     * letter 'C', code "WHP23".
     */
    Sh2cWifiDevice(String rawName)
    {
        int spaceIndex = rawName.indexOf(" ");
        this.code = ("WHP" + rawName.substring(spaceIndex+3)).toUpperCase();
        this.model = "SH-2C";
        this.letter = rawName.charAt(spaceIndex + 1);
        this.name = rawName;
        // The probe key joins probe type, suffix and the TRANS_DEFAULT slot with dots, and
        // createProbe adds the DEFAULT scan mode to it.
        ProbeNode probe = createProbe(BaseDevice.ProbeType.PROBE_WIFI.toString() + "." + getSuffix() + "." + ChainSlot.TRANS_DEFAULT.toString());
        this.probes = new ArrayList<>();
        this.probes.add(probe);
        // Must run after probes is filled, because buildPipeline reads probes.get(0).
        this.pipeline = buildPipeline();
    }

    /**
     * Each session gets a newly built pipeline and registry instead of this.pipeline, though it
     * shares the same probe list. Its data pipe uses GainCurve.
     */
    @Override
    public Channel createSession(MessageCodec messageCodec)
    {
        UltrasoundDevice result = new UltrasoundDevice(messageCodec);
        NodeGraph pipeline = buildPipeline();
        result.setSettingsManager(ItemRegistry.forPipeline(pipeline));
        ConfigHolder configHolder = ProfileFactory.create();
        configHolder.gainFunction = new GainCurve();
        result.setDataPipe(configHolder);
        result.device = this;
        return result;
    }

    @Override
    protected MessageCodec createStatus()
    {
        return new CodecDefault();
    }

    /**
     * The collector observes the front end and is attached to the first probe's config under
     * TRANS_DEFAULT, so probes must hold at least one node.
     */
    public NodeGraph buildPipeline()
    {
        ScanItem frontEnd = new BeamformerFrontEnd(false, false, this.probes, 0);
        ChainCollector collector = new ChainCollector();
        frontEnd.addObserver(collector);
        collector.attach(((ProbeNode)this.probes.get(0)).config, ChainSlot.TRANS_DEFAULT.toString());
        LiveSwitch liveSwitch = new LiveSwitch(true, true, false);
        return NodeGraph.fromNodes(new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(), BaseDevice.extractId(this.name)), liveSwitch, frontEnd);
    }

    /**
     * Wraps the single DEFAULT-mode config in a ChainProcessor whose ChainLinker is tied to that
     * config's graph.
     */
    ProbeNode createProbe(String deviceTransKeyStr) 
    {
        ProbeConfig2 configProfile = createChannel(deviceTransKeyStr + "." + ProbeConfig2.ScanMode.DEFAULT.toString());
        NodeGraph config = configProfile.config;
        List probeConfigs = new ArrayList<>();
        probeConfigs.add(configProfile);
        ScanItem chainProcessor = new ChainProcessor(false, false, probeConfigs, false);
        ChainLinker linker = new ChainLinker();
        linker.attach(config, ProbeConfig2.ScanMode.DEFAULT.toString());
        chainProcessor.addObserver(linker);
        NodeGraph pipeline = NodeGraph.fromNodes(chainProcessor);
      return new ProbeNode(deviceTransKeyStr, pipeline, configProfile);
    }

    ProbeConfig2 createChannel(String deviceScanTransKey)
    {
        BaseSettings.SignalConfig radio = new BaseSettings.SignalConfig();

        radio.startX = 1e5F;
        radio.startY = GainUtil.convert(19.2F);
        radio.enabled = true;
        radio.clockMhz = 19.2F;
        radio.width = 128;
        radio.height = 512;
        radio.gains[0] = 4e7F;
        radio.gains[1] = 2e7F;
        // About 13,333,333; it feeds the coefficient loop below like the other three gains.
        radio.gains[2] = 4e7F / 3F;
        radio.gains[3] = 1e7F;
        radio.levels[0] = 502;
        radio.levels[1] = 502;
        radio.levels[2] = 502;
        radio.levels[3] = 502;
        radio.scales[0] = 10F;
        radio.scales[1] = 20F;
        radio.scales[2] = 30F;
        radio.scales[3] = 40F;
        radio.rate = 8e7F;
        radio.delays[0] = 2;
        radio.delays[1] = 4;
        radio.delays[2] = 6;
        radio.delays[3] = 8;
        // Assigns the built table itself into values rather than copying it.
        radio.values = (new LookupTableBuilder(5)).build();
       
        BaseSettings.ChannelConfig image_exp_sets = new BaseSettings.ChannelConfig();

        image_exp_sets.mode = 0;
        image_exp_sets.count = 1;
        image_exp_sets.harmonicOffCurves[0][0] = 3F;
        image_exp_sets.harmonicOffCurves[1][0] = 6F;
        image_exp_sets.harmonicOffCurves[2][0] = 12F;
        image_exp_sets.harmonicOffCurves[3][0] = 20F;
        image_exp_sets.secondaryCount = 1;
        image_exp_sets.harmonicOnCurves[0][0] = 3F;
        image_exp_sets.harmonicOnCurves[1][0] = 6F;
        image_exp_sets.harmonicOnCurves[2][0] = 12F;
        image_exp_sets.harmonicOnCurves[3][0] = 20F;
        image_exp_sets.threshold = 16F;
        image_exp_sets.ratio = 20F;
        image_exp_sets.selectMode = 3;
        image_exp_sets.selectList[0] = 0;
        image_exp_sets.selectList[1] = 7;
        image_exp_sets.selectList[2] = -7;
         
        BaseSettings.BandConfig buff = new BaseSettings.BandConfig();
        buff.focusStart = 0;
        buff.rows = 4;
        buff.points[0] = 3F;
        buff.points[1] = 6F;
        buff.points[2] = 12F;
        buff.points[3] = 20F;
        buff.offsetA = 10;
        buff.scaleA = 16;
        // Half the height: 512 / 2 = 256.
        buff.scaleB = radio.height / 2;
        buff.scaleC = 16;
        buff.scaleD = 64;
        buff.binCount = 4;
        buff.binTable[0] = 1000;
        buff.binTable[1] = 1600;
        buff.binTable[2] = 2500;
        buff.binTable[3] = 4000;
        buff.speechLevel = 10F;
        buff.stageCount = 16;
        buff.valueCount = 5;
        buff.valueList[0] = 0;
        buff.valueList[1] = 7;
        buff.valueList[2] = 12;
        buff.valueList[3] = -7;
        buff.valueList[4] = -12;	
        buff.rowCount = 4;

        buff.rowValues[0] = 3F; 
        buff.rowValues[1] = 6F;
        buff.rowValues[2] = 12F;
        buff.rowValues[3] = 20F;
        buff.channelCount = 8;
        buff.channelRanges[0] = 1250;
        buff.channelRanges[1] = 2000;
        buff.channelRanges[2] = 3200;
        buff.channelRanges[3] = 4000;
        buff.channelRanges[4] = 2500;
        buff.channelRanges[5] = 4000;
        buff.channelRanges[6] = 6400;
        buff.channelRanges[7] = 8000;
        buff.channelScale = 8;
        buff.focusDepth = 10F;
        buff.pathCount = 5;
        buff.pathAngles[0] = 0;
        buff.pathAngles[1] = 7;
        buff.pathAngles[2] = 12;
        buff.pathAngles[3] = -7;
        buff.pathAngles[4] = -12;
        buff.depthCount = 3;
        buff.weights[0] = 255;
        buff.weights[1] = 128;
        buff.weights[2] = 64;
        buff.enabled = true;
        buff.compressEnabled = true;
        
        BaseSettings.HarmonicConfig color = new BaseSettings.HarmonicConfig();
        color.baseFreq = 256;
        color.harmonicFreq = 128;
        color.step = 32;
        color.pulseFreq = 128;
        color.powerStep = 32;
        
        BaseSettings imgCfg = new ProfileBuilder();
        imgCfg.signal = radio;
        imgCfg.signalEnabled = true;
        imgCfg.channel = image_exp_sets;
        imgCfg.extended = true;
        imgCfg.band = buff;
        imgCfg.main = true;
        imgCfg.harmonic = color;
        imgCfg.noiseFlag = true;

        ProbeConfig2 result = imgCfg.build(deviceScanTransKey);
        NodeGraph config = result.config;
        // The compound flag is set only when the config contains that item and it resolves to a
        // visible item; otherwise the config stays unchanged.
        ScanItem compoundSetting = (ScanItem)config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());

        if(compoundSetting != null && compoundSetting.resolveVisible() != null)
        {
            ((CompoundScanItem)compoundSetting.resolveVisible()).setFlagAndNotify(true);
        }

        FrameProcessor frameProcessor = new FrameProcessor();
        ModeTable2 modeTable = new ModeTable2();
        // B and BM use a width of 256 with 0 as the last argument, while BC, BP and BD use
        // radio.width (128) with 32.
        modeTable.addMode(Setting.ScanMode.MODE_B.toString(), radio.height, 256, 0);
        modeTable.addMode(Setting.ScanMode.MODE_BM.toString(), radio.height, 256, 0);
        modeTable.addMode(Setting.ScanMode.MODE_BC.toString(), radio.height, radio.width, 32);
        modeTable.addMode(Setting.ScanMode.MODE_BP.toString(), radio.height, radio.width, 32);
        modeTable.addMode(Setting.ScanMode.MODE_BD.toString(), radio.height, radio.width, 32);
        frameProcessor.imageSource = modeTable;

        LinkConfig linkConfig = new LinkConfig();
        linkConfig.lanes = 2;
        linkConfig.channels = 2;
        // enabled is written after configure, so it ends up false whatever configure assigned.
        linkConfig.configure(false, -1);
        linkConfig.enabled = false;
        frameProcessor.spectrumSource = CompounderFactory.create(linkConfig);
        frameProcessor.colorSource = SignalTransformer.create(linkConfig);
        frameProcessor.pwSource =  new BlockDataBuffer();
        frameProcessor.dopplerOverlay = new SettingsPacketBuilder();
        frameProcessor.scanConverter = new AveragingFilter(1);

        MasterCompounder masterCompounder = new MasterCompounder();
        float[] coefficient_array = new float[4];
        
        // Each coefficient is 770000 divided by the matching gain: 4e7 gives 0.01925, 2e7 gives
        // 0.0385, 4e7/3 gives 0.05775 and 1e7 gives 0.077.
        for(int i = 0;i<4;i++)
        {
            coefficient_array[i] = (float)(770000d/(double)radio.gains[i]);
        }
        // The default processor uses radio.width 128. The one registered for B and BM uses
        // color.baseFreq 256, which matches the 256 width those modes have in the mode table.
        MultiBandProcessor freq_proc_MB = new MultiBandProcessor(radio.width, radio.height, radio.startX, radio.startY, 7F,coefficient_array, 0.4F);
        MultiBandProcessor freq_proc_Set = new MultiBandProcessor(color.baseFreq, radio.height, radio.startX, radio.startY, 7F, coefficient_array, 0.4F);
        masterCompounder.registerDefault(freq_proc_MB);
        masterCompounder.register(freq_proc_Set, Setting.ScanMode.MODE_B.toString());
        masterCompounder.register(freq_proc_Set, Setting.ScanMode.MODE_BM.toString());
    
        // The frame processor is stored on the built config, so it travels with the ProbeNode that
        // createProbe builds.
        frameProcessor.processor = masterCompounder;
        result.profile = frameProcessor;
        return result;
    }
}
