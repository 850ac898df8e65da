/*
 * Describes a WMP probe. The constructor loads its scan parameters, curve table and per-exam gain
 * and zoom presets. buildSnapshot makes an unprotected ProtectedCommand framed to the probe's 128
 * lines, with depth starting at the middle line, 64.
 */
package app.probe2;

public class ConvexProbeWmp extends ProbeBase{
@Override
public ScanMode buildSnapshot(){
ProtectedCommand cmd=new ProtectedCommand();
		cmd.setProtected(false);
		cmd.frameSize=new FrameBuffer(scanParams.lineCount,0);
		// settings must be set before setDepth, which clamps against
		// settings.scanParams.lineCount.
		cmd.settings=this;
		cmd.setDepth(scanParams.lineCount/2);
		return cmd;
}
public ConvexProbeWmp(String _suffix){
super(_suffix);
	setTypeCode("WMP");
	scanParams.minDepth=16;
	scanParams.rate=1.3962634f;
	scanParams.enabled=false;
	scanParams.focusDepth=0;
	scanParams.lineCount=128;
	scanParams.sampleCount=512;
	scanParams.gainTable[0]=280;
	scanParams.gainTable[1]=392;
	scanParams.gainTable[2]=450;
	scanParams.gainTable[3]=512;
	scanParams.zoomTable[0]=100;
	scanParams.zoomTable[1]=140;
	scanParams.zoomTable[2]=160;
	scanParams.zoomTable[3]=180;
	scanParams.lookupTable=CurveTables.getInstance().createCurveTable(-0.026,1.0,0.27450980392156865,1.05);
	scanParams.scaleFactor=2.222222E06f;
	scanParams.divisors[0]=1;
	scanParams.divisors[1]=1;
	scanParams.divisors[2]=1;
	scanParams.divisors[3]=1;
	// Presets go in as one single-quoted, JSON-like string keyed by exam name.
	setPresets("{'abdomen':{'gain':80,'zoom':3},'gynecology':{'gain':60,'zoom':2},'obstetric':{'gain':60,'zoom':2},'cardiac':{'gain':60,'zoom':2},'urology':{'gain':60,'zoom':2},'kidney':{'gain':40,'zoom':1}}");

}
}
