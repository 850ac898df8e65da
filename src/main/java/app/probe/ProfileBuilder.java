/*
 * Assembles the NodeGraph of scan settings wrapped by a ProbeConfig2. Its inputs are the signal,
 * band, channel and harmonic data and the extended, empty, main and noiseFlag flags it inherits.
 * build calls buildChain, which yields the base stages alone, those plus the secondary stages, the
 * full main graph, or no graph. The main graph adds further settings and wires ParamSetter
 * observers; each setter watches one or more items and is given one sub-graph per option value,
 * such as one per scan mode.
 */
package app.probe;

import app.probe.Setting.ImageFeature;
import app.probe.Setting.ScanMode;
import app.probe.Setting.SettingKey;

public class ProfileBuilder extends BaseSettings
{
	@Override ScanItem[] buildStages()
	{
		NoiseStage nn=new NoiseStage(signal.width,signal.height,signal.startX,signal.startY);
		int pulseHeights[]=signal.values;
		GrayMapSetting finitePulse=new GrayMapSetting(pulseHeights);
		RangeControl finitePulseFrequency=new RangeControl(30,105,true,false,80);
		// Configurable gain/echo model
		float[] ga = new float[4];
		// Copies the first four gains, levels and scales into new arrays. When gains[5] is
		// positive, the full arrays are used instead, so the echo model's count follows ga.length:
		// eight gains with gains[5]=1 give 8 entries, otherwise 4. This needs at least six gains
		// and four levels and scales.
		System.arraycopy(signal.gains, 0, ga, 0, 4);
		int[] sw1 = new int[4];
		System.arraycopy(signal.levels, 0, sw1, 0, 4);
		float[] sw2 = new float[4];
		System.arraycopy(signal.scales, 0, sw2, 0, 4);
		if(signal.gains[5]>0)
		{
			sw1=signal.levels;
			sw2=signal.scales;
			ga=signal.gains;
		}
		RangeAdjuster echoModel=new RangeAdjuster(ga.length,ga,sw1,sw2,true,false,2);

		BmLineParam bmLineParam=new BmLineParam(signal.width/2);
		// The BM line starts at the image centre (width 640 gives 320) and moves to half of
		// harmonic.baseFreq when harmonic data exists.
		if(harmonic!=null) bmLineParam.setLine(harmonic.baseFreq/2);
		// With noiseFlag set, the NoiseStage is left out, giving four stages instead of five.
		if(this.noiseFlag)return new ScanItem[] { finitePulse, finitePulseFrequency, echoModel,bmLineParam };
		return new ScanItem[] { nn, finitePulse, finitePulseFrequency, echoModel,bmLineParam };
	}

	@Override NodeGraph buildMainChain()
	{
		NodeGraph graph=new NodeGraph();
		ScanItem[] stages=buildStages();
		for(ScanItem s:stages) graph.addNode(s);
		CompressorStage harmonicStage=null;
		ScanItem[] profiles=buildSecondaryStages();
		for(ScanItem item:profiles)
		{
			// Holds the stage named HARMONIC back from the graph so it enters only through the B
			// and BM sub-graphs below; the cast requires it to be a CompressorStage.
			if(item.name.equals(ImageFeature.HARMONIC.toString()))harmonicStage=(CompressorStage)item;
			else graph.addNode(item);
		}
		String[] pluralSetup={ ScanMode.MODE_B.toString(), ScanMode.MODE_BM.toString(), ScanMode.MODE_BC.toString(), ScanMode.MODE_BP.toString(), ScanMode.MODE_BD.toString()};
		ScanItem modeItem=new ModeSelectStage(pluralSetup,true,false,ScanMode.MODE_B.toString());
		graph.addNode(modeItem);
		ParamSetter mainSetter=new MainSetter(); modeItem.addObserver(mainSetter);

		NodeGraph top;
		// Reads harmonic.baseFreq directly, so noiseFlag requires non-null harmonic data here.
		if(noiseFlag)top=NodeGraph.fromNodes(new NoiseStage(harmonic.baseFreq,signal.height,signal.startX,signal.startY),harmonicStage);
		else top=NodeGraph.fromNodes(harmonicStage);
		mainSetter.attach(top,ScanMode.MODE_B.toString());
		// M mode scans the same B image (the models split BM frames as B ones), so it takes B's subgraph.
		mainSetter.attach(top,ScanMode.MODE_BM.toString());

		SpeechStage synthesis=new SpeechStage(band.speechLevel); 
		graph.addNode(synthesis);

		RangedIntSetting clockRate=new RangedIntSetting(0,band.depthCount-1,true,false,0);
		graph.addNode(clockRate);

		PowerRangeSetting sampleRange=new PowerRangeSetting(band.binTable,0,band.binCount-1, true, false, 0);
		graph.addNode(sampleRange);

		RangeSetting baseFrequencyC=new RangeSetting(0,100,true,false,40);
		graph.addNode(baseFrequencyC);

		float[] rotor=new float[band.sampleCount];
		for(int i=0; i<band.sampleCount; i++) rotor[i]=band.samples[i];
		WindowStage window=new WindowStage(rotor,0,band.sampleCount-1,band.offsetA,
		signal.height-10,0,signal.width-1,band.scaleA,band.scaleB,band.scaleC,band.scaleD,true,false,0,signal.width/2-16,
		signal.width/2+16,signal.height/2-24,signal.height/2+24);
		graph.addNode(window);

		ParamSetter zoomParam=new ZoomSetter();
		// Finds the zoom item by key among the nodes added above; three setters below observe it,
		// so it must already be in the graph.
		ScanItem zoom=(ZoomCurve)graph.nodesByKey.get(SettingKey.ZOOM.toString());
		window.addObserver(zoomParam); zoom.addObserver(zoomParam);

		float[][] window2=new float[band.rows][band.points.length];
		// Each row becomes a one-element array holding the point cut to an int, so 12.7 becomes
		// 12.0; points needs at least band.rows entries.
		for(int i=0; i<band.rows; i++) window2[i]=new float[] { (int)band.points[i] };
		ScanItem zoomStrength=new PowerFocusSetting(window2,0,band.rows-1,true,false,0);
		zoomStrength.hidden=true;

		NodeGraph focused=NodeGraph.fromNodes(zoomStrength);
		zoomParam.attach(focused,FocusParam.FOCUS_DEFAULT.toString());

		CompressorStage b2=new CompressorStage(channel.threshold,channel.ratio,true,false,false);
		if(!band.compressEnabled){b2.hidden=true; b2.setActive(false);}		
		
		NodeGraph modeBC;
		if(noiseFlag)
		{
			NoiseStage noiseStage=new NoiseStage(harmonic.harmonicFreq,signal.height,signal.startX,signal.startY);
			// BC and BP get separate NodeGraph objects over the same noiseStage and b2 instances.
			mainSetter.attach(NodeGraph.fromNodes(noiseStage,b2),ScanMode.MODE_BC.toString());
			modeBC=NodeGraph.fromNodes(noiseStage,b2);
		}
		else
		{
			mainSetter.attach(NodeGraph.fromNodes(b2),ScanMode.MODE_BC.toString());
			modeBC=NodeGraph.fromNodes(b2);
		}
		mainSetter.attach(modeBC,ScanMode.MODE_BP.toString());

		ParamSetter compareParam=new MixSetter();
		b2.addObserver(compareParam);
		zoom.addObserver(compareParam); window.addObserver(compareParam);

		float[][] pordes=channel.harmonicOffCurves;
		float[][] resurrection=channel.harmonicOnCurves;
		// reset runs before this pair of HarmonicStage objects and again before the second pair
		// below; buildSecondaryStages builds its pair without it.
		HarmonicStage.reset();
		ScanItem harmonicOff=new HarmonicStage(pordes,0,3,true,false,0);
		harmonicOff.hidden=true;
		ScanItem harmonicOn=new HarmonicStage(resurrection,0,3,true,false,0);
		harmonicOn.hidden=true;

		NodeGraph complexON=NodeGraph.fromNodes(harmonicOff);
		compareParam.attach(complexON,HarmonicSwitchParam.HARMONIC_OFF.toString());
		NodeGraph complexOFF=NodeGraph.fromNodes(harmonicOn);
		compareParam.attach(complexOFF,HarmonicSwitchParam.HARMONIC_ON.toString());

		int[] chan1=new int[band.channelCount];
		int[] chan2=new int[band.channelCount];
		int[] clock=new int[band.channelCount];
		for(int i=0; i<band.channelCount; i++)
		{
			chan1[i]=band.channelRanges[i]; chan2[i]=band.channelRanges[i];
			// Uses integer division: a range of 250 with channelScale 100 gives a clock of 2, and
			// a channelScale of 0 throws ArithmeticException.
			clock[i]=band.channelRanges[i]/band.channelScale;
		}
		PwDopplerParam chStage=new PwDopplerParam(chan1,0,band.channelCount-1,chan2,clock,true,false,0);
		graph.addNode(chStage);

		int[] pathoC=band.valueList;
		ValueList valueList2=new ValueList(pathoC,0, band.valueCount-1, true, false,0);
		graph.addNode(valueList2);

		GainConfig gain=new GainConfig(0,100,true,false,40);
		graph.addNode(gain);

		AngleParameter fS=new AngleParameter(0.0f);
		graph.addNode(fS);

		BypassStage bypass=new BypassStage();
		graph.addNode(bypass);

		DynamicRangeSetting dynamicRangeSetting=new DynamicRangeSetting(40,110,true,false,40);
		graph.addNode(dynamicRangeSetting);

		CompressorStage b3=new CompressorStage(channel.threshold,channel.ratio,true,false,false);
		NodeGraph modeBD;
		if(noiseFlag)
		{
			NoiseStage nnc=new NoiseStage(harmonic.pulseFreq,signal.height,signal.startX,signal.startY);
			modeBD=NodeGraph.fromNodes(nnc,b3);
		}
		else modeBD=NodeGraph.fromNodes(b3);
		mainSetter.attach(modeBD,ScanMode.MODE_BD.toString());
	
		ParamSetter zoomModeParam=new ZoomModeSetter();
		zoom.addObserver(zoomModeParam);
		ScanItem switchMode=buildVolumeStage();
		NodeGraph switchModePallete=NodeGraph.fromNodes(switchMode); 
		zoomModeParam.attach(switchModePallete,ZoomDefaultParam.ZOOM_DEFAULT.toString());
		ParamSetter switchSetting=new ZoomDefaultSetter();
		switchMode.addObserver(switchSetting);
		
		float[][] matEx2=new float[band.rowCount][1]; 
		for(int i=0; i<band.rowCount; i++) matEx2[i][0]=band.rowValues[i];
		ScanItem midEx=new PwFocusSignal(matEx2,0,band.rowCount-1,true,false,0);		
		NodeGraph orbit=NodeGraph.fromNodes(midEx);
		switchSetting.attach(orbit,PwFocusParam.PWFOCUS_DEFAULT.toString());
		
		FocusStage wh=new FocusStage(band.focusDepth);
		if(band.stageCount>1)
		{
			ParamSetter arraySetter2=new PwFocusSetter();
			midEx.addObserver(arraySetter2); midEx.addObserver(arraySetter2);
			wh.setRange(band.focusStart, band.stageCount);
			NodeGraph hmm=NodeGraph.fromNodes(wh);
			arraySetter2.attach(hmm,PwFocusParam.PWFOCUS_DEFAULT.toString());		
		}
		graph.addNode(wh); 

		ParamSetter modeSetting =new SecondarySetter();
		switchMode.addObserver(modeSetting); b3.addObserver(modeSetting);		

		// Builds a fresh pair for SecondarySetter, which watches the volume stage and b3, instead
		// of reusing the nodes given to compareParam.
		HarmonicStage.reset();
		harmonicOff=new HarmonicStage(pordes,0,3,true,false,0);
		harmonicOn=new HarmonicStage(resurrection,0,3,true,false,0);
		harmonicOff.hidden=true;
		harmonicOn.hidden=true;
		modeSetting.attach(NodeGraph.fromNodes(harmonicOff),HarmonicSwitchParam.HARMONIC_OFF.toString());
		modeSetting.attach(NodeGraph.fromNodes(harmonicOn),HarmonicSwitchParam.HARMONIC_ON.toString());		

		return graph;
	}

	/**
	 * Returns null, so build hands a null graph to ProbeConfig2 when empty is set without
	 * main.
	 */
	@Override NodeGraph buildEmpty()
	{
		return null;
	}
	@Override NodeGraph buildExtended()
	{
		NodeGraph graph=new NodeGraph();
		
		ScanItem[] nodes=buildStages();
		for(ScanItem node:nodes) graph.addNode(node);
		
		nodes=buildSecondaryStages();
		for(ScanItem node:nodes) graph.addNode(node);
		
		return graph;
	}
	@Override NodeGraph buildMinimal()
	{
		NodeGraph graph=new NodeGraph();
		
		ScanItem[] nodes=buildStages();
		for(ScanItem node:nodes) graph.addNode(node);
				
		return graph;
	}
	
	@Override ScanItem[] buildSecondaryStages()
	{
		// Secondary stage defaults, partly taken from the channel settings
		StartStage startStage=new StartStage(0, 4, true, false, 0);
		BoundedSetting kneeStage=new BoundedSetting(40, 110, true, false, 80);
		int[] selectB=new int[1];
		// selectList is used only when selectMode is 3; otherwise a one-element array holding 0 is
		// used. One entry gives a CompoundScanItem with all flags false, more than one gives true,
		// false, true.
		if(channel.selectMode==3)selectB=channel.selectList;
		CompoundScanItem compound=selectB.length>1? new CompoundScanItem(selectB, true, false, true) : new CompoundScanItem(selectB, false, false, false);
		SteerChannel steerChannel=new SteerChannel(0, 255, 0, 7, true, false, new int[] { 128, 128, 128, 128, 128, 128, 128, 128 });
		CompressorStage b1=new CompressorStage(channel.threshold,channel.ratio,true,false,false);
		
		ParamSetter setup=new HarmonicSetter();
		b1.addObserver(setup);

		float[][] pordes=channel.harmonicOffCurves;
		float[][] resurrection=channel.harmonicOnCurves;
		HarmonicStage hron1=new HarmonicStage(pordes,0,3,true,false,0);
		HarmonicStage hron2=new HarmonicStage(resurrection,0,3,true,false,0);

		setup.attach(NodeGraph.fromNodes(hron1),HarmonicSwitchParam.HARMONIC_OFF.toString());
		setup.attach(NodeGraph.fromNodes(hron2),HarmonicSwitchParam.HARMONIC_ON.toString());

		return new ScanItem[] {startStage, kneeStage, compound, steerChannel, b1 };
	}
	
	@Override NodeGraph buildChain()
	{
		// main takes precedence, then empty, then extended, and with none set the minimal graph is
		// built. For example, extended and empty both set yield buildEmpty's null graph.
		if(!extended&&!empty&&!main) return buildMinimal();
		if(extended&&!empty&&!main) return buildExtended();
		if(main) return buildMainChain();
		if(empty) return buildEmpty();
		return buildMinimal();
	}
	
	@Override public ProbeConfig2 build(String name)
	{
		NodeGraph graph=buildChain();
		return new ProbeConfig2(name,graph);
	}
	
	
	@Override
	public ChannelSetting buildVolumeStage()
	{
			// c1 is 770000 over the signal rate, so rate 40 gives 19250, and delays[3]=4 then
			// makes c2 77000.
			double c1=770000.0/signal.rate;
			double c2=c1*signal.delays[3];
			int[] dest=new int[band.pathCount];
			float[] pto=new float[band.pathCount];
			float max=0;
			for(int i=0; i<band.pathCount; i++)
			{
				dest[i]=band.pathAngles[i];
				pto[i]=(float)(c1*band.pathAngles[i]);
				if(pto[i]>max) max=pto[i];
			}
			// c1 cancels, so h2 is the largest path angle over delays[3], rounded. A largest angle
			// of 200 with delays[3]=4 gives 50, and height 480 then gives h2=429 and top=143;
			// width 640 gives g=319. With no paths, max stays 0 and h2 is height-1.
			int h2=(int)((max/c2)+0.5); h2=signal.height-h2-1;
			int left=0; int top=0+(h2+0)/3;
			int g=(signal.width-1)/2;
			float medH=(float)(c1*signal.delays[0]);
			ChannelSetting padded=new PaddedBox(dest,pto,0,band.pathCount-1,0,h2,left,signal.width-1,true,false,medH,0,top,g);
			return padded;
	}
}
