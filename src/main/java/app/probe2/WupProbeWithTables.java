/*
 * Sets up a WUP probe like WupProbe but with wider zoom steps, a smaller scale factor and extra
 * tables. It snapshots through ProbeBase and uses a 128-line frame.
 */
package app.probe2;

public class WupProbeWithTables extends ProbeBase{
public WupProbeWithTables(String _suffix){
super(_suffix);
	setTypeCode("WUP");
	scanParams.minDepth=100000;
	scanParams.rate=ProbeBase.computeAngle(180.0f);
	scanParams.enabled=true;
	scanParams.focusDepth=180.0f;
	scanParams.lineCount=256;
	scanParams.sampleCount=256;
	scanParams.gainTable[0]=256;
	scanParams.gainTable[1]=256;
	scanParams.gainTable[2]=256;
	scanParams.gainTable[3]=256;
	scanParams.zoomTable[0]=80;
	scanParams.zoomTable[1]=120;
	scanParams.zoomTable[2]=160;
	scanParams.zoomTable[3]=200;
	scanParams.lookupTable=CurveTables.getInstance().buildScaledCurve(1.0f);
	// 1000.0f * 1000 * 40 = 40,000,000.
	scanParams.scaleFactor=1000.0f*1000*40;
	scanParams.divisors[0]=16;
	scanParams.divisors[1]=24;
	scanParams.divisors[2]=32;
	scanParams.divisors[3]=40;
	// primaryColumns says two columns per row are filled below, for each of four rows;
	// secondaryColumns says one.
	tableParams.primaryColumns=2;
	tableParams.primaryTable[0][0]=30.0f;
	tableParams.primaryTable[0][1]=40.0f;
	tableParams.primaryTable[1][0]=40.0f;
	tableParams.primaryTable[1][1]=60.0f;
	tableParams.primaryTable[2][0]=40.0f;
	tableParams.primaryTable[2][1]=70.0f;
	tableParams.primaryTable[3][0]=40.0f;
	tableParams.primaryTable[3][1]=100.0f;
	tableParams.secondaryColumns=1;
	tableParams.secondaryTable[0][0]=40.0f;
	tableParams.secondaryTable[1][0]=60.0f;
	tableParams.secondaryTable[2][0]=80.0f;
	tableParams.secondaryTable[3][0]=100.0f;
	tableParams.lowerBound=3.5f;
	tableParams.upperBound=5.0f;
}
@Override
public ScanMode buildSnapshot(){
// Throws ClassCastException unless ProbeBase's snapshot is a BaseSettings; any frame buffer it
// holds is replaced by a 128-line one.
BaseSettings _out=((BaseSettings)super.buildSnapshot());
		_out.frameSize=new FrameBuffer(128,0);
		_out.settings=this;
		return _out;
}
}
