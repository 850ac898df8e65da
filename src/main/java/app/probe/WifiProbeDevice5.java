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
    /**
     * Same parsing as the USB device, with "WHP" as the code prefix: "abc d-x1" gives variant 'd'
     * and code "WHPX1".
     */
    WifiProbeDevice5(String codeName)
    {
        int j=codeName.indexOf(" ");
        code=("WHP"+codeName.substring(j+3)).toUpperCase();
        model="SH-3C";
        variant=codeName.charAt(j+1);
        description=codeName;
        // probes must exist before buildPipeline runs, because it reads probes.get(0).
        ProbeNode pn0=createProbeChain(ProbeType.PROBE_WIFI.toString()+"."+getKey()+"."+ChainSlot.TRANS_DEFAULT.toString());
        probes=new ArrayList<ProbeNode>();
        probes.add(pn0);
        pipeline=buildPipeline();
    }

    static class ProbeGainCurve implements GainFunction
    {
        @Override
        public float gainAt(int lut,int code)
        {
            // Only 0x90 and 0xa0 give a nonzero gain, +7 and -7; lut is not used.
            if(code==0x90){return 7;};
            if(code==0xa0){return -7;};
            return 0;
        }
    }

    @Override
    public Channel createChannel(MessageCodec m)
    {
        UltrasoundDevice c=new UltrasoundDevice(m);
        // Each channel gets a settings manager over a newly built pipeline, not the one held in
        // pipeline.
        c.setSettingsManager(ItemRegistry.forPipeline(buildPipeline()));
        ConfigHolder receiver=ProfileFactory.create();
        receiver.gainFunction=new ProbeGainCurve();
        c.setDataPipe(receiver);
        c.device=this;
        return c;
    };

    @Override
    protected MessageCodec createCodec(){return new CodecDefault(384);}

    ProbeNode createProbeChain(String key)
    {
        ProbeConfig2 probeConfig=createConfig(key+"."+ProbeConfig2.ScanMode.DEFAULT.toString());
        NodeGraph ext=probeConfig.nodeGraph;
        List<ProbeConfig2> list=new ArrayList<ProbeConfig2>();
        list.add(probeConfig);
        ScanItem chainProcessor=new ChainProcessor(false,false,list,false);
        ChainLinker linker=new ChainLinker();
        linker.link(ext,ProbeConfig2.ScanMode.DEFAULT.toString());
        chainProcessor.addObserver(linker);
        NodeGraph nodeGraph=NodeGraph.fromNodes(chainProcessor);
        ProbeNode ret=new ProbeNode(key,nodeGraph,probeConfig);
        return ret;
    }

    ProbeConfig2 createConfig(String key)
    {
        ImageConfig.RadioParams radio=new ImageConfig.RadioParams();
        radio.scale=100000f;
        // rateFactor is derived from the same 19.2 that is written to rate; keep the two in step.
        radio.rateFactor=GainUtil.convert(19.2f);
        radio.dynamic=true;
        radio.rate=19.2f;
        radio.beamCount=192;
        radio.sampleCount=512;
        // Each rate is the 100 MHz clock divided by the pulse count at the same index: 50 MHz,
        // 33.3 MHz, 20 MHz and 16.7 MHz. Change both arrays together.
        radio.sampleRates[0]=100f*1000*1000/2;
        radio.sampleRates[1]=100f*1000*1000/3;
        radio.sampleRates[2]=100f*1000*1000/5;
        radio.sampleRates[3]=100f*1000*1000/6;
        radio.lineCounts[0]=502;
        radio.lineCounts[1]=502;
        radio.lineCounts[2]=502;
        radio.lineCounts[3]=502;
        radio.depths[0]=7.88f;
        radio.depths[1]=11.8f;
        radio.depths[2]=19.7f;
        radio.depths[3]=23.64f;
        radio.clockHz=100*1000000;
        radio.pulseCounts[0]=2;
        radio.pulseCounts[1]=3;
        radio.pulseCounts[2]=5;
        radio.pulseCounts[3]=6;
        radio.table=new TableBuilder(5).build();
        ImageConfig.ExposureSettings exposure=new ImageConfig.ExposureSettings();
        exposure.mode=0;
        exposure.kind=1;
        exposure.gainTable[0][0]=4;
        exposure.gainTable[1][0]=6;
        exposure.gainTable[2][0]=9;
        exposure.gainTable[3][0]=15;
        exposure.curveType=1;
        exposure.curveTable[0][0]=4;
        exposure.curveTable[1][0]=6;
        exposure.curveTable[2][0]=9;
        exposure.curveTable[3][0]=15;
        exposure.minGain=18f;
        exposure.maxGain=22f;
        // steps 3 matches the three offsets filled.
        exposure.steps=3;
        exposure.offsets[0]=0;
        exposure.offsets[1]=7;
        exposure.offsets[2]=-7;
        ImageConfig.BufferParams bufferCfg=new ImageConfig.BufferParams();
        bufferCfg.bufferMode=0;
        bufferCfg.bufferCount=4;
        bufferCfg.gainLevels[0]=4;
        bufferCfg.gainLevels[1]=6;
        bufferCfg.gainLevels[2]=12;
        bufferCfg.gainLevels[3]=18;
        bufferCfg.rowCount=10;
        bufferCfg.columnCount=16;
        // Integer math: 512/2 = 256.
        bufferCfg.windowSize=radio.sampleCount/2;
        bufferCfg.stride=16;
        bufferCfg.blockSize=64;
        bufferCfg.lanes=4;
        bufferCfg.frequencies[0]=1*1000;
        // 1.6*1000 is a double, and the cast gives 1600; 5*1000/2 is the integer 2500.
        bufferCfg.frequencies[1]=(int)(1.6*1000);
        bufferCfg.frequencies[2]=5*1000/2;
        bufferCfg.frequencies[3]=4*1000;
        bufferCfg.scaleFactor=16.6f;
        bufferCfg.filterOrder=4;
        // foo feeds filterGains[0], gainScale and altGains[0]; changing it moves all three.
        float foo=16.6f;
        bufferCfg.filterGains[0]=foo;
        bufferCfg.filterGains[1]=14.2f;
        bufferCfg.filterGains[2]=14.2f;
        bufferCfg.filterGains[3]=14.2f;
        bufferCfg.decimation=16;
        // passCount 5 matches the five phase offsets filled; delayCount 8 matches the eight delay
        // frequencies, and altPasses 5 matches the five alt offsets.
        bufferCfg.passCount=5;
        bufferCfg.phaseOffsets[0]=0;
        bufferCfg.phaseOffsets[1]=7;
        bufferCfg.phaseOffsets[2]=12;
        bufferCfg.phaseOffsets[3]=-7;
        bufferCfg.phaseOffsets[4]=-12;
        bufferCfg.delayStep=4;
        bufferCfg.delayLevels[0]=4;
        bufferCfg.delayLevels[1]=6;
        bufferCfg.delayLevels[2]=12;
        bufferCfg.delayLevels[3]=18;
        bufferCfg.delayCount=8;
        bufferCfg.delayFrequencies[0]=1600;
        bufferCfg.delayFrequencies[1]=2500;
        bufferCfg.delayFrequencies[2]=3200;
        bufferCfg.delayFrequencies[3]=4000;
        bufferCfg.delayFrequencies[4]=3200;
        bufferCfg.delayFrequencies[5]=5000;
        bufferCfg.delayFrequencies[6]=6400;
        bufferCfg.delayFrequencies[7]=8000;
        bufferCfg.delayMax=8;
        bufferCfg.gainScale=foo;
        bufferCfg.altCount=4;
        bufferCfg.altGains[0]=foo;
        bufferCfg.altGains[1]=14.2f;
        bufferCfg.altGains[2]=14.2f;
        bufferCfg.altGains[3]=14.2f;
        bufferCfg.altPasses=5;
        bufferCfg.altOffsets[0]=0;
        bufferCfg.altOffsets[1]=7;
        bufferCfg.altOffsets[2]=12;
        bufferCfg.altOffsets[3]=-7;
        bufferCfg.altOffsets[4]=-12;
        bufferCfg.altStep=3;
        bufferCfg.altTable[0]=255;
        bufferCfg.altTable[1]=128;
        bufferCfg.altTable[2]=64;
        bufferCfg.useFilter=true;
        bufferCfg.useDelay=true;
        ImageConfig.ColorSettings colorCfg=new ImageConfig.ColorSettings();
        colorCfg.bWidth=384;
        colorCfg.colorWidth=192;
        colorCfg.colorLines=32;
        colorCfg.powerWidth=192;
        colorCfg.powerLines=32;
        ImageConfig imageConfig=new ImageConfig();
        imageConfig.radio=radio;
        imageConfig.radioEnabled=true;
        imageConfig.exposure=exposure;
        imageConfig.exposureEnabled=true;
        imageConfig.buffer=bufferCfg;
        imageConfig.bufferEnabled=true;
        imageConfig.color=colorCfg;
        imageConfig.colorEnabled=true;
        ProbeConfig2 cfgHolder=imageConfig.build(key);
        ScanItem item=(ScanItem)cfgHolder.nodeGraph.nodes.get(Setting.ImageFeature.COMPOUND.toString());
        if((item!=null)&&(item.resolveVisible()!=null))
        {
            CompoundScanItem c=(CompoundScanItem)item.resolveVisible();
            c.setFlagAndNotify(true);
        }
        FrameProcessor frameBuilder=new FrameProcessor();
        ModeTable2 modeTable=new ModeTable2();
        // B and BM use the 384-wide B width with 0 as the last argument. BC and BP use the 192
        // color width and BD the 192 power width, each with 32.
        modeTable.addMode(Setting.ScanMode.MODE_B.toString(),radio.sampleCount,colorCfg.bWidth,0);
        modeTable.addMode(Setting.ScanMode.MODE_BM.toString(),radio.sampleCount,colorCfg.bWidth,0);
        modeTable.addMode(Setting.ScanMode.MODE_BC.toString(),radio.sampleCount,colorCfg.colorWidth,32);
        modeTable.addMode(Setting.ScanMode.MODE_BP.toString(),radio.sampleCount,colorCfg.colorWidth,32);
        modeTable.addMode(Setting.ScanMode.MODE_BD.toString(),radio.sampleCount,colorCfg.powerWidth,32);
        frameBuilder.modeTable=modeTable;
        LinkConfig specConfig=new LinkConfig();
        specConfig.inputCount=2;
        specConfig.outputCount=2;
        specConfig.setDirection(false,-1);
        specConfig.blocking=false;
        frameBuilder.compounder=CompounderFactory.create(specConfig);
        frameBuilder.transformer=SignalTransformer.create(specConfig);
        frameBuilder.dataBuffer=new BlockDataBuffer();
        frameBuilder.frameEncoder=new SettingsPacketBuilder();
        frameBuilder.filter=new AveragingFilter(1);
        MasterCompounder processor=new MasterCompounder();
        float[] freqFactors=new float[4];
        // Reads the first four sample rates: 770000/50e6 = 0.0154, 770000/33.3e6 ≈ 0.0231,
        // 770000/20e6 = 0.0385, 770000/16.7e6 ≈ 0.0462.
        for(int j=0;j<freqFactors.length;++j){freqFactors[j]=(float)((770000.0/radio.sampleRates[j]));}
        // The default processor spans beamCount 192. The second spans bWidth 384 and is registered
        // only for MODE_B and MODE_BM.
        MultiBandProcessor defaultBP=new MultiBandProcessor(radio.beamCount,radio.sampleCount,radio.scale,radio.rateFactor,7,freqFactors,0.7f);
        MultiBandProcessor colorPowerBP=new MultiBandProcessor(colorCfg.bWidth,radio.sampleCount,radio.scale,radio.rateFactor,7,freqFactors,0.7f);
        processor.registerDefault(defaultBP);
        processor.register(colorPowerBP,Setting.ScanMode.MODE_B.toString());
        processor.register(colorPowerBP,Setting.ScanMode.MODE_BM.toString());
        frameBuilder.processor=processor;
        cfgHolder.frameProcessor=frameBuilder;
        return cfgHolder;
    }

    public NodeGraph buildPipeline()
    {
        // Graph order is channel set, live switch, front end, matching the class comment.
        ScanItem sc=new BeamformerFrontEnd(false, false, probes, 0);
        ChainCollector ch=new ChainCollector();
        sc.addObserver(ch);
        ch.attach(((ProbeNode)probes.get(0)).nodeGraph,ChainSlot.TRANS_DEFAULT.toString());
        LiveSwitch st=new LiveSwitch(true, true, false);
        return NodeGraph.fromNodes(new ChannelSet(true,false,Setting.WifiModule.WIFI_MODUAL_BM23.toString(),modelOf(description)),st,sc);
    }
}
