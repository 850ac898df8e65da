/*
 * Sets up a WUP probe with 256 lines and 256 samples; its snapshot is a bare CommandBase with a
 * 128-line frame buffer.
 */
package app.probe2;

public class WupProbe extends ProbeBase{
@Override
public ScanMode buildSnapshot(){
// There is no setDepth call, so depth keeps ScanMode's default of 64.
ScanMode cmd=new CommandBase();		
cmd.frameSize=new FrameBuffer(128,0);
		cmd.settings=this;
return cmd;
}
public WupProbe(String _suffix){
super(_suffix);
	setTypeCode("WUP");
	scanParams.minDepth=100000;
	scanParams.rate=ProbeBase.computeAngle(180.0f);
	scanParams.enabled=true;
	scanParams.focusDepth=180.0f;
	scanParams.lineCount=256;
	scanParams.sampleCount=256;
	// All four gain entries are equal at 256.
	scanParams.gainTable[0]=256;
	scanParams.gainTable[1]=256;
	scanParams.gainTable[2]=256;
	scanParams.gainTable[3]=256;
	scanParams.zoomTable[0]=70;
	scanParams.zoomTable[1]=100;
	scanParams.zoomTable[2]=120;
	scanParams.zoomTable[3]=160;
	scanParams.lookupTable=CurveTables.getInstance().buildScaledCurve(1.0f);
	// 1000.0f * 1000 * 50 = 50,000,000.
	scanParams.scaleFactor=1000.0f*1000*50;
	scanParams.divisors[0]=18;
	scanParams.divisors[1]=26;
	scanParams.divisors[2]=32;
	scanParams.divisors[3]=40;
}
}
