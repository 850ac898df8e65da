/*
 * Describes a WiFi probe model built the same way as the USB device: the constructor parses the
 * display name, builds one probe chain, then the three-node pipeline. createConfig adds harmonic
 * settings to the signal, channel and band settings and switches compound on. Its FrameProcessor
 * gets an explicit five-mode table plus a MasterCompounder of two MultiBandProcessors. Sessions
 * use a CodecDefault status codec and a profile response holder with ProbeGainCurve.
 */
package app.probe;

import app.probe.AveragingFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * SH-3C probe device connected over WiFi.
 *
 * Pipeline structure:
 * NodeGraph
 *   [0] ChannelSet
 *   [1] LiveSwitch
 *   [2] BeamformerFrontEnd   (controls=probes, nodeIndex=0)
 */
class WifiProbeDevice5 extends BaseDevice
{
    WifiProbeDevice5(String codeName)
    {
        int j=codeName.indexOf(" ");
        // For "X A-12", letter is 'A' and code is "WHP12"; when a space is present, fewer than two
        // characters after it make substring throw.
        code=("WHP"+codeName.substring(j+3)).toUpperCase();
        model="SH-3C";
        letter=codeName.charAt(j+1);
        name=codeName;
        ProbeNode pn0=createProbeChain(ProbeType.PROBE_WIFI.toString()+"."+getSuffix()+"."+ChainSlot.TRANS_DEFAULT.toString());
        probes=new ArrayList<ProbeNode>();
        probes.add(pn0);
        pipeline=buildPipeline();
    }

    static class ProbeGainCurve implements GainFunction
    {
        @Override
        public float gainAt(int lut,int code)
        {
            // Codes 0x90 and 0xa0 shift gain by +7 and -7; the lut argument is ignored and every
            // other code gives 0.
            if(code==0x90){return 7;};
            if(code==0xa0){return -7;};
            return 0;
        }
    }

    @Override
    public Channel createSession(MessageCodec m)
    {
        UltrasoundDevice c=new UltrasoundDevice(m);
        // Each session gets a new pipeline, so its nodes are not the ones in the pipeline field,
        // though they share probes.
        c.setSettingsManager(ItemRegistry.forPipeline(buildPipeline()));
        ConfigHolder receiver=ProfileFactory.create();
        receiver.gainFunction=new ProbeGainCurve();
        c.setDataPipe(receiver);
        c.device = this;
        return c;
    };

    @Override
    protected MessageCodec createStatus(){return new CodecDefault(384);}

    ProbeNode createProbeChain(String key)
    {
        ProbeConfig2 probeConfig=createConfig(key+"."+ProbeConfig2.ScanMode.DEFAULT.toString());
        NodeGraph ext=probeConfig.config;
        List<ProbeConfig2> list=new ArrayList<ProbeConfig2>();
        list.add(probeConfig);
        // Wraps the single config; the linker observes the processor and is bound to the config's
        // graph under the default scan mode.
        ScanItem chainProcessor=new ChainProcessor(false,false,list,false);
        ChainLinker linker=new ChainLinker();
        linker.attach(ext,ProbeConfig2.ScanMode.DEFAULT.toString());
        chainProcessor.addObserver(linker);
        NodeGraph nodeGraph=NodeGraph.fromNodes(chainProcessor);
        ProbeNode ret=new ProbeNode(key,nodeGraph,probeConfig);
        return ret;
    }

    ProbeConfig2 createConfig(String key)
    {
        BaseSettings.SignalConfig radio=new BaseSettings.SignalConfig();
        radio.startX=100000f;
        // startY and clockMhz both come from 19.2, so change them together.
        radio.startY=GainUtil.convert(19.2f);
        radio.enabled=true;
        radio.clockMhz=19.2f;
        radio.width=192;
        radio.height=512;
        // Each gain is rate over the matching delay (2, 3, 5, 6): 100e6/2 = 5e7, 100e6/3 is about
        // 3.33e7, 100e6/5 = 2e7, 100e6/6 is about 1.67e7; these feed freqFactors below.
        radio.gains[0]=100f*1000*1000/2;
        radio.gains[1]=100f*1000*1000/3;
        radio.gains[2]=100f*1000*1000/5;
        radio.gains[3]=100f*1000*1000/6;
        radio.levels[0]=502;
        radio.levels[1]=502;
        radio.levels[2]=502;
        radio.levels[3]=502;
        radio.scales[0]=7.88f;
        radio.scales[1]=11.8f;
        radio.scales[2]=19.7f;
        radio.scales[3]=23.64f;
        radio.rate=100*1000000;
        radio.delays[0]=2;
        radio.delays[1]=3;
        radio.delays[2]=5;
        radio.delays[3]=6;
        radio.values=new LookupTableBuilder(5).build();
        BaseSettings.ChannelConfig exposure=new BaseSettings.ChannelConfig();
        exposure.mode=0;
        exposure.count=1;
        exposure.harmonicOffCurves[0][0]=4;
        exposure.harmonicOffCurves[1][0]=6;
        exposure.harmonicOffCurves[2][0]=9;
        exposure.harmonicOffCurves[3][0]=15;
        exposure.secondaryCount=1;
        exposure.harmonicOnCurves[0][0]=4;
        exposure.harmonicOnCurves[1][0]=6;
        exposure.harmonicOnCurves[2][0]=9;
        exposure.harmonicOnCurves[3][0]=15;
        exposure.threshold=18f;
        exposure.ratio=22f;
        exposure.selectMode=3;
        exposure.selectList[0]=0;
        exposure.selectList[1]=7;
        exposure.selectList[2]=-7;
        BaseSettings.BandConfig bufferCfg=new BaseSettings.BandConfig();
        bufferCfg.focusStart=0;
        bufferCfg.rows=4;
        bufferCfg.points[0]=4;
        bufferCfg.points[1]=6;
        bufferCfg.points[2]=12;
        bufferCfg.points[3]=18;
        bufferCfg.offsetA=10;
        bufferCfg.scaleA=16;
        // From height 512 this gives 256; it must follow the height assignment.
        bufferCfg.scaleB=radio.height/2;
        bufferCfg.scaleC=16;
        bufferCfg.scaleD=64;
        bufferCfg.binCount=4;
        bufferCfg.binTable[0]=1*1000;
        // The cast yields 1600, and 5*1000/2 on the next line is the integer 2500.
        bufferCfg.binTable[1]=(int)(1.6*1000);
        bufferCfg.binTable[2]=5*1000/2;
        bufferCfg.binTable[3]=4*1000;
        bufferCfg.speechLevel=16.6f;
        bufferCfg.filterOrder=4;
        // foo supplies filterWeights[0], focusDepth and samples[0]; speechLevel gets 16.6f as its
        // own literal, so editing foo leaves speechLevel as it is.
        float foo=16.6f;
        bufferCfg.filterWeights[0]=foo;
        bufferCfg.filterWeights[1]=14.2f;
        bufferCfg.filterWeights[2]=14.2f;
        bufferCfg.filterWeights[3]=14.2f;
        bufferCfg.stageCount=16;
        // valueList and pathAngles hold the same five entries in the same order, with valueCount
        // and pathCount both 5.
        bufferCfg.valueCount=5;
        bufferCfg.valueList[0]=0;
        bufferCfg.valueList[1]=7;
        bufferCfg.valueList[2]=12;
        bufferCfg.valueList[3]=-7;
        bufferCfg.valueList[4]=-12;
        bufferCfg.rowCount=4;
        bufferCfg.rowValues[0]=4;
        bufferCfg.rowValues[1]=6;
        bufferCfg.rowValues[2]=12;
        bufferCfg.rowValues[3]=18;
        bufferCfg.channelCount=8;
        bufferCfg.channelRanges[0]=1600;
        bufferCfg.channelRanges[1]=2500;
        bufferCfg.channelRanges[2]=3200;
        bufferCfg.channelRanges[3]=4000;
        bufferCfg.channelRanges[4]=3200;
        bufferCfg.channelRanges[5]=5000;
        bufferCfg.channelRanges[6]=6400;
        bufferCfg.channelRanges[7]=8000;
        bufferCfg.channelScale=8;
        bufferCfg.focusDepth=foo;
        bufferCfg.sampleCount=4;
        bufferCfg.samples[0]=foo;
        bufferCfg.samples[1]=14.2f;
        bufferCfg.samples[2]=14.2f;
        bufferCfg.samples[3]=14.2f;
        bufferCfg.pathCount=5;
        bufferCfg.pathAngles[0]=0;
        bufferCfg.pathAngles[1]=7;
        bufferCfg.pathAngles[2]=12;
        bufferCfg.pathAngles[3]=-7;
        bufferCfg.pathAngles[4]=-12;
        bufferCfg.depthCount=3;
        bufferCfg.weights[0]=255;
        bufferCfg.weights[1]=128;
        bufferCfg.weights[2]=64;
        bufferCfg.enabled=true;
        bufferCfg.compressEnabled=true;
        BaseSettings.HarmonicConfig colorCfg=new BaseSettings.HarmonicConfig();
        // baseFreq, harmonicFreq and pulseFreq are reused below as mode-table arguments, and
        // baseFreq also as the first argument of colorPowerBP.
        colorCfg.baseFreq=384;
        colorCfg.harmonicFreq=192;
        colorCfg.step=32;
        colorCfg.pulseFreq=192;
        colorCfg.powerStep=32;
        BaseSettings imageConfig=new ProfileBuilder();
        imageConfig.signal = radio;
        imageConfig.signalEnabled = true;
        imageConfig.channel = exposure;
        imageConfig.extended = true;
        imageConfig.band = bufferCfg;
        imageConfig.main = true;
        imageConfig.harmonic = colorCfg;
        imageConfig.noiseFlag = true;
        ProbeConfig2 cfgHolder=imageConfig.build(key);
        // Compound is turned on only when the node exists and is visible and not hidden;
        // setFlagAndNotify also marks it pending and calls the listener unless it is locked.
        ScanItem item=(ScanItem)cfgHolder.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());
        if((item!=null)&&(item.resolveVisible()!=null))
        {
            CompoundScanItem c=(CompoundScanItem)item.resolveVisible();
            c.setFlagAndNotify(true);
        }
        FrameProcessor frameBuilder=new FrameProcessor();
        ModeTable2 modeTable=new ModeTable2();
        // B and BM use baseFreq 384 with last argument 0; BC and BP use harmonicFreq 192 and BD
        // uses pulseFreq 192, each with 32.
        modeTable.addMode(Setting.ScanMode.MODE_B.toString(),radio.height,colorCfg.baseFreq,0);
        modeTable.addMode(Setting.ScanMode.MODE_BM.toString(),radio.height,colorCfg.baseFreq,0);
        modeTable.addMode(Setting.ScanMode.MODE_BC.toString(),radio.height,colorCfg.harmonicFreq,32);
        modeTable.addMode(Setting.ScanMode.MODE_BP.toString(),radio.height,colorCfg.harmonicFreq,32);
        modeTable.addMode(Setting.ScanMode.MODE_BD.toString(),radio.height,colorCfg.pulseFreq,32);
        frameBuilder.imageSource=modeTable;
        LinkConfig specConfig=new LinkConfig();
        specConfig.lanes = 2;
        specConfig.channels = 2;
        specConfig.configure(false,-1);
        // Set after configure(false,-1), so enabled ends false regardless of what configure chose;
        // the same LinkConfig then feeds both the spectrum and colour sources.
        specConfig.enabled = false;
        frameBuilder.spectrumSource=CompounderFactory.create(specConfig);
        frameBuilder.colorSource=SignalTransformer.create(specConfig);
        frameBuilder.pwSource=new BlockDataBuffer();
        frameBuilder.dopplerOverlay=new SettingsPacketBuilder();
        frameBuilder.scanConverter=new AveragingFilter(1);
        MasterCompounder processor=new MasterCompounder();
        float[] freqFactors=new float[4];
        // freqFactors[j] = 770000/gains[j], for example 0.0154 for gains[0] = 5e7 and 0.0385 for
        // gains[2] = 2e7.
        for(int j=0;j<freqFactors.length;++j){freqFactors[j]=(float)((770000.0/radio.gains[j]));}
        MultiBandProcessor defaultBP=new MultiBandProcessor(radio.width,radio.height,radio.startX,radio.startY,7,freqFactors,0.7f);
        // colorPowerBP differs from defaultBP only in its first argument, 384 from baseFreq
        // instead of width 192; both share startX, startY, 7, freqFactors and 0.7f.
        MultiBandProcessor colorPowerBP=new MultiBandProcessor(colorCfg.baseFreq,radio.height,radio.startX,radio.startY,7,freqFactors,0.7f);
        processor.registerDefault(defaultBP);
        // One colorPowerBP instance is registered under both the MODE_B and MODE_BM keys.
        processor.register(colorPowerBP,Setting.ScanMode.MODE_B.toString());
        processor.register(colorPowerBP,Setting.ScanMode.MODE_BM.toString());
        frameBuilder.processor=processor;
        cfgHolder.profile=frameBuilder;
        return cfgHolder;
    }

    public NodeGraph buildPipeline()
    {
        // A duplicate observer is not registered twice, and the collector is bound to the first
        // probe's config graph under the default transducer slot.
        ScanItem sc=new BeamformerFrontEnd(false, false, probes, 0);
        ChainCollector ch=new ChainCollector();
        sc.addObserver(ch);
        ch.attach(((ProbeNode)probes.get(0)).config,ChainSlot.TRANS_DEFAULT.toString());
        LiveSwitch st=new LiveSwitch(true, true, false);
        return NodeGraph.fromNodes(new ChannelSet(true,false,Setting.WifiModule.WIFI_MODUAL_BM23.toString(),extractId(name)),st,sc);
    }
}
