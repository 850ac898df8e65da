/*
 * Describes a USB probe model with one probe chain. The constructor parses the display name,
 * builds the chain via createProbeChain and createConfig, then builds the top-level graph over it.
 * createConfig turns signal, channel and band settings into a ProbeConfig2 through ProfileBuilder,
 * switches compound on and attaches a FrameProcessor. createSession wraps a codec in an
 * UltrasoundDevice with a fresh pipeline and a response holder using GainCurve.
 */
package app.probe;

import app.probe.AveragingFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * SS-6H probe device connected over USB.
 */
class UsbProbeDevice extends BaseDevice {

    UsbProbeDevice(String codeName){

        // For "X A-12", j is 1, letter is 'A' and code is "WAP12"; with no space j is -1, so
        // letter is the first character and code uses the text from index 2.
        int j=codeName.indexOf(" ");
        code=("WAP"+codeName.substring(j+3)).toUpperCase();
        model="SS-6H";
        letter=codeName.charAt(j+1);
        name=codeName;

        // The key joins probe type, suffix and slot with dots; createConfig adds the default scan
        // mode as a fourth part.
        ProbeNode pn=createProbeChain(ProbeType.PROBE_USB.toString()+"."+getSuffix()+"."+ChainSlot.TRANS_DEFAULT.toString());
        probes=new ArrayList<ProbeNode>();
        probes.add(pn);
        // buildPipeline reads probes.get(0), so the list must hold the chain before this call.
        pipeline=buildPipeline();
    };

    static class GainCurve implements GainFunction {
        @Override
        public float gainAt(int lut, int code) {
            if(code==0x81){return 7;};
            if(code==0x83){return -7;};
            return 0;
        }
    }

    @Override
    public Channel createSession(MessageCodec m)
    {
        // Each session gets a pipeline built anew by buildPipeline, so its top-level nodes are
        // distinct from the pipeline field, though both wrap the same probes list.
        UltrasoundDevice c=new UltrasoundDevice(m);
        c.setSettingsManager(ItemRegistry.forPipeline(buildPipeline()));
        ConfigHolder receiver=UsbResponseFactory.create();
        receiver.gainFunction=new GainCurve();
        c.setDataPipe(receiver);
        c.device = this;
        return c;
    };

    @Override
    protected MessageCodec createStatus()
    {
        ProbeSession2 codec=new ProbeSession2();
        codec.attachSocket(new SocketAdapter());
        return codec;
    };

    static class UsbFrameBuilder extends FrameEncoder
    {
        /**
         * Delegates unchanged to FrameEncoder; createConfig installs an instance as the frame
         * processor's dopplerOverlay.
         */
        @Override
        byte[] buildFrame(UltrasoundDevice uploader, int uploadSize){
            return super.buildFrame(uploader, uploadSize);
        };
    };

    public NodeGraph buildPipeline()
    {
        // addObserver ignores an observer already registered, otherwise calling its onRegistered
        // with this item's name; the collector is then bound to the first probe's config graph
        // under the default transducer slot.
        ScanItem sc=new ControlledSequence(false,false,probes,0);
        ChainCollector ch=new ChainCollector();
        sc.addObserver(ch);
        ch.attach(((ProbeNode)probes.get(0)).config,ChainSlot.TRANS_DEFAULT.toString());

        ToggleSetting st=new ToggleSetting(true, true, false);

        return NodeGraph.fromNodes(
                new ChannelSet(true,false,Setting.WifiModule.WIFI_MODUAL_BM23.toString(),extractId(name)),
                st,
                sc
        );
    };

    ProbeNode createProbeChain(String key)
    {
        // The ChainProcessor holds a one-element list; its ChainLinker observer is bound to that
        // config's own graph under the default scan mode, and the returned node's graph contains
        // only the processor.
        ProbeConfig2 probeConfig=createConfig(key+"."+ProbeConfig2.ScanMode.DEFAULT.toString());

        NodeGraph ext=probeConfig.config;
        List<ProbeConfig2> list=new ArrayList<ProbeConfig2>();
        list.add(probeConfig);
        ScanItem chainProcessor=new ChainProcessor(true,false,list,false);
        ChainLinker linker=new ChainLinker();
        linker.attach(ext,ProbeConfig2.ScanMode.DEFAULT.toString());
        chainProcessor.addObserver(linker);

        NodeGraph nodeGraph=NodeGraph.fromNodes(chainProcessor);
        ProbeNode ret=new ProbeNode(key,nodeGraph,probeConfig);

        return ret;
    };

    ProbeConfig2 createConfig(String key){
        BaseSettings.SignalConfig radio=new BaseSettings.SignalConfig();
        radio.startX=60;
        radio.startY=1.0471976f;
        radio.enabled=false;
        radio.width=128;
        radio.height=512;

        // Each gain equals rate divided by the matching delay (9, 16, 24, 30): 40f*1000*1000/9 is
        // about 4444444.5, and gains[1] is written directly as 2500000, which is 40e6/16.
        radio.gains[0]=40f*1000*1000/9;
        radio.gains[1]=2500*1000;
        radio.gains[2]=40f*1000*1000/24;
        radio.gains[3]=40f*1000*1000/30;

        radio.levels[0]=512;
        radio.levels[1]=512;
        radio.levels[2]=512;
        radio.levels[3]=512;

        radio.scales[0]=90;
        radio.scales[1]=160;
        radio.scales[2]=240;
        radio.scales[3]=300;
        radio.rate=40*1000000;

        radio.delays[0]=9;
        radio.delays[1]=16;
        radio.delays[2]=24;
        radio.delays[3]=30;
        radio.values=new LookupTableBuilder(5).build();

        BaseSettings.ChannelConfig exposure=new BaseSettings.ChannelConfig();
        exposure.mode=1;
        exposure.count=1;
        exposure.harmonicOffCurves[0][0]=20;
        exposure.harmonicOffCurves[1][0]=60;
        exposure.harmonicOffCurves[2][0]=100;
        exposure.harmonicOffCurves[3][0]=140;
        exposure.secondaryCount=1;
        exposure.harmonicOnCurves[0][0]=20;
        exposure.harmonicOnCurves[1][0]=60;
        exposure.harmonicOnCurves[2][0]=100;
        exposure.harmonicOnCurves[3][0]=140;
        exposure.threshold=3.2f;
        exposure.ratio=5f;
        exposure.selectMode=1;
        exposure.selectList[0]=0;


        BaseSettings.BandConfig buffer=new BaseSettings.BandConfig();
        buffer.focusStart=1;
        buffer.rows=4;
        buffer.points[0]=20;
        buffer.points[1]=60;
        buffer.points[2]=100;
        buffer.points[3]=140;
        buffer.offsetA=20;
        buffer.scaleA=16;
        // scaleB is derived from radio.height, so it follows the height only because height is
        // assigned earlier in this method.
        buffer.scaleB=radio.height*2/5;
        buffer.scaleC=16;
        buffer.scaleD=64;
        buffer.binCount=4;
        buffer.binTable[0]=800;
        buffer.binTable[1]=1250;
        buffer.binTable[2]=1600;
        buffer.binTable[3]=2500;

        buffer.speechLevel=2.5f;

        buffer.stageCount=16;
        buffer.valueCount=3;

        buffer.valueList[0]=0;
        buffer.valueList[1]=12;
        buffer.valueList[2]=-12;

        buffer.rowCount=4;
        buffer.rowValues[0]=20;
        buffer.rowValues[1]=60;
        buffer.rowValues[2]=100;
        buffer.rowValues[3]=140;
        buffer.channelCount=4;
        buffer.channelRanges[0]=1250;
        buffer.channelRanges[1]=1600;
        buffer.channelRanges[2]=2000;
        buffer.channelRanges[3]=2500;
        buffer.channelScale=8;
        buffer.focusDepth=2.5f;


        buffer.pathCount=3;
        buffer.pathAngles[0]=0;
        buffer.pathAngles[1]=12;
        buffer.pathAngles[2]=-12;
        buffer.depthCount=3;
        buffer.weights[0]=255;
        buffer.weights[1]=128;
        buffer.weights[2]=64;

        buffer.enabled=true;
        buffer.compressEnabled=true;

        BaseSettings imageConfig=new ProfileBuilder();

        imageConfig.signal = radio;
        imageConfig.signalEnabled = true;
        imageConfig.channel = exposure;
        imageConfig.extended = true;
        imageConfig.band = buffer;
        imageConfig.main = true;


        ProbeConfig2 cfgHolder=imageConfig.build(key);
        ScanItem item=(ScanItem)cfgHolder.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());
        // resolveVisible yields null for hidden or invisible items, so compound is switched on
        // only when shown; setFlagAndNotify then stores true, marks it pending and notifies its
        // listener unless it is locked.
        if((item!=null)&&(item.resolveVisible()!=null)){
            // This cast throws ClassCastException if another ScanItem type sits under the COMPOUND
            // key.
            CompoundScanItem c=(CompoundScanItem)item.resolveVisible();
            c.setFlagAndNotify(true);
        }

        FrameProcessor frameBuilder=new FrameProcessor();

        ModeTable2 modeTable=ModeTable2.create(radio.height, radio.width,32);
        frameBuilder.imageSource=modeTable;

        LinkConfig specConfig=new LinkConfig();
        specConfig.lanes = 2;
        specConfig.channels = 2;
        // enabled is written after configure(false,-1), so it ends false whatever configure set;
        // the same LinkConfig then feeds both the spectrum and colour sources.
        specConfig.configure(false,-1);
        specConfig.enabled = false;

        frameBuilder.spectrumSource=CompounderFactory.create(specConfig);

        frameBuilder.colorSource=SignalTransformer.create(specConfig);

        frameBuilder.pwSource=new BlockDataBuffer();

        frameBuilder.dopplerOverlay=new UsbFrameBuilder();
        frameBuilder.scanConverter=new AveragingFilter(0);

        cfgHolder.profile=frameBuilder;

        return cfgHolder;
    }
}
