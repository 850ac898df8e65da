package app.probe;

import app.probe.AveragingFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * SS-6H probe device connected over USB.
 */
class UsbProbeDevice extends BaseDevice {

    /**
     * The text after the first space gives the variant at j+1 and the code suffix from j+3. For
     * "abc d-x1", j=3, the variant is 'd' and the code is "WAPX1". With no space, j is -1, so the
     * variant is the first character and the suffix starts at index 2.
     */
    UsbProbeDevice(String codeName){

        int j=codeName.indexOf(" ");
        code=("WAP"+codeName.substring(j+3)).toUpperCase();
        model="SS-6H";
        variant=codeName.charAt(j+1);
        description=codeName;

        // probes must be filled before buildPipeline runs, because it reads probes.get(0).
        ProbeNode pn=createProbeChain(ProbeType.PROBE_USB.toString()+"."+getKey()+"."+ChainSlot.TRANS_DEFAULT.toString());
        probes=new ArrayList<ProbeNode>();
        probes.add(pn);
        pipeline=buildPipeline();
    };

    static class GainCurve implements GainFunction {
        /**
         * Only these two codes give a nonzero gain, +7 and -7; lut is not used.
         */
        @Override
        public float gainAt(int lut, int code) {
            if(code==0x81){return 7;};
            if(code==0x83){return -7;};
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
        ConfigHolder receiver=ResponseFactory.create();
        receiver.gainFunction=new GainCurve();
        c.setDataPipe(receiver);
        c.device=this;
        return c;
    };

    @Override
    protected MessageCodec createCodec()
    {
        ProbeSession2 codec=new ProbeSession2();
        codec.attachSocket(new SocketAdapter());
        return codec;
    };

    static class UsbFrameBuilder extends FrameEncoder
    {
        @Override
        byte[] buildFrame(UltrasoundDevice uploader, int uploadSize){
            return super.buildFrame(uploader, uploadSize);
        };
    };

    public NodeGraph buildPipeline()
    {
        // Needs at least one probe; the collector is attached to the first probe's graph only.
        ScanItem sc=new ControlledSequence(false,false,probes,0);
        ChainCollector ch=new ChainCollector();
        sc.addObserver(ch);
        ch.attach(((ProbeNode)probes.get(0)).nodeGraph,ChainSlot.TRANS_DEFAULT.toString());

        ToggleSetting st=new ToggleSetting(true, true, false);

        // Nodes in order: channel set, toggle, sequence.
        return NodeGraph.fromNodes(
                new ChannelSet(true,false,Setting.WifiModule.WIFI_MODUAL_BM23.toString(),modelOf(description)),
                st,
                sc
        );
    };

    ProbeNode createProbeChain(String key)
    {
        ProbeConfig2 probeConfig=createConfig(key+"."+ProbeConfig2.ScanMode.DEFAULT.toString());

        NodeGraph ext=probeConfig.nodeGraph;
        List<ProbeConfig2> list=new ArrayList<ProbeConfig2>();
        list.add(probeConfig);
        ScanItem chainProcessor=new ChainProcessor(true,false,list,false);
        ChainLinker linker=new ChainLinker();
        linker.link(ext,ProbeConfig2.ScanMode.DEFAULT.toString());
        chainProcessor.addObserver(linker);

        NodeGraph nodeGraph=NodeGraph.fromNodes(chainProcessor);
        ProbeNode ret=new ProbeNode(key,nodeGraph,probeConfig);

        return ret;
    };

    ProbeConfig2 createConfig(String key){
        ImageConfig.RadioParams radio=new ImageConfig.RadioParams();
        radio.scale=60;
        radio.rateFactor=1.0471976f;
        radio.dynamic=false;
        radio.beamCount=128;
        radio.sampleCount=512;

        // Each rate is the 40 MHz clock divided by the pulse count at the same index: 40e6/9 ≈
        // 4.44 MHz, 2.5 MHz = 40e6/16, 40e6/24 ≈ 1.67 MHz, 40e6/30 ≈ 1.33 MHz. Change both arrays
        // together.
        radio.sampleRates[0]=40f*1000*1000/9;
        radio.sampleRates[1]=2500*1000;
        radio.sampleRates[2]=40f*1000*1000/24;
        radio.sampleRates[3]=40f*1000*1000/30;

        radio.lineCounts[0]=512;
        radio.lineCounts[1]=512;
        radio.lineCounts[2]=512;
        radio.lineCounts[3]=512;

        radio.depths[0]=90;
        radio.depths[1]=160;
        radio.depths[2]=240;
        radio.depths[3]=300;
        radio.clockHz=40*1000000;

        radio.pulseCounts[0]=9;
        radio.pulseCounts[1]=16;
        radio.pulseCounts[2]=24;
        radio.pulseCounts[3]=30;
        radio.table=new TableBuilder(5).build();

        ImageConfig.ExposureSettings exposure=new ImageConfig.ExposureSettings();
        exposure.mode=1;
        exposure.kind=1;
        exposure.gainTable[0][0]=20;
        exposure.gainTable[1][0]=60;
        exposure.gainTable[2][0]=100;
        exposure.gainTable[3][0]=140;
        exposure.curveType=1;
        exposure.curveTable[0][0]=20;
        exposure.curveTable[1][0]=60;
        exposure.curveTable[2][0]=100;
        exposure.curveTable[3][0]=140;
        exposure.minGain=3.2f;
        exposure.maxGain=5f;
        // steps 1 matches the single offset filled.
        exposure.steps=1;
        exposure.offsets[0]=0;


        ImageConfig.BufferParams buffer=new ImageConfig.BufferParams();
        buffer.bufferMode=1;
        buffer.bufferCount=4;
        buffer.gainLevels[0]=20;
        buffer.gainLevels[1]=60;
        buffer.gainLevels[2]=100;
        buffer.gainLevels[3]=140;
        buffer.rowCount=20;
        buffer.columnCount=16;
        // Integer math: 512*2/5 = 1024/5 = 204, with the fraction dropped.
        buffer.windowSize=radio.sampleCount*2/5;
        buffer.stride=16;
        buffer.blockSize=64;
        buffer.lanes=4;
        buffer.frequencies[0]=800;
        buffer.frequencies[1]=1250;
        buffer.frequencies[2]=1600;
        buffer.frequencies[3]=2500;

        buffer.scaleFactor=2.5f;

        buffer.decimation=16;
        // passCount 3 matches the three phase offsets filled; delayCount 4 and altPasses 3
        // likewise match their filled entries.
        buffer.passCount=3;

        buffer.phaseOffsets[0]=0;
        buffer.phaseOffsets[1]=12;
        buffer.phaseOffsets[2]=-12;

        buffer.delayStep=4;
        buffer.delayLevels[0]=20;
        buffer.delayLevels[1]=60;
        buffer.delayLevels[2]=100;
        buffer.delayLevels[3]=140;
        buffer.delayCount=4;
        buffer.delayFrequencies[0]=1250;
        buffer.delayFrequencies[1]=1600;
        buffer.delayFrequencies[2]=2000;
        buffer.delayFrequencies[3]=2500;
        buffer.delayMax=8;
        buffer.gainScale=2.5f;


        buffer.altPasses=3;
        buffer.altOffsets[0]=0;
        buffer.altOffsets[1]=12;
        buffer.altOffsets[2]=-12;
        buffer.altStep=3;
        buffer.altTable[0]=255;
        buffer.altTable[1]=128;
        buffer.altTable[2]=64;

        buffer.useFilter=true;
        buffer.useDelay=true;

        ImageConfig imageConfig=new ImageConfig();

        imageConfig.radio=radio;
        imageConfig.radioEnabled=true;
        imageConfig.exposure=exposure;
        imageConfig.exposureEnabled=true;
        imageConfig.buffer=buffer;
        imageConfig.bufferEnabled=true;


        ProbeConfig2 cfgHolder=imageConfig.build(key);
        // If the COMPOUND node exists and is visible, its flag is switched on and its listener
        // called. The cast assumes that node is a CompoundScanItem.
        ScanItem item=(ScanItem)cfgHolder.nodeGraph.nodes.get(Setting.ImageFeature.COMPOUND.toString());
        if((item!=null)&&(item.resolveVisible()!=null)){
            CompoundScanItem c=(CompoundScanItem)item.resolveVisible();
            c.setFlagAndNotify(true);
        }

        FrameProcessor frameBuilder=new FrameBuilder2();

        // Built from 512 samples and 128 beams.
        ModeTable2 modeTable=ModeTable2.build(radio.sampleCount, radio.beamCount,32);
        frameBuilder.modeTable=modeTable;

        LinkConfig specConfig=new LinkConfig();
        specConfig.inputCount=2;
        specConfig.outputCount=2;
        specConfig.setDirection(false,-1);
        specConfig.blocking=false;

        frameBuilder.compounder=CompounderFactory.create(specConfig);

        frameBuilder.transformer=SignalTransformer.create(specConfig);

        frameBuilder.dataBuffer=new BlockDataBuffer();

        frameBuilder.frameEncoder=new UsbFrameBuilder();
        frameBuilder.filter=new AveragingFilter(0);

        cfgHolder.frameProcessor=frameBuilder;

        return cfgHolder;
    }
}
