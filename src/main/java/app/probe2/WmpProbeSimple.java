/*
 * Sets up a WMP probe with the same scan parameters as ConvexProbeWmp but no presets. Its snapshot
 * is a CommandBase fed by a ProbeConnection with a RawData parser at the probe.host address.
 */
package app.probe2;

public class WmpProbeSimple extends ProbeBase{
@Override
public boolean hasExtendedMode(){
	        return true;
	}
@Override
public ScanMode buildSnapshot(){
CommandBase _out=new CommandBase();
       	// Assigned before setDepth, which reads settings.scanParams to clamp; here 128 / 2 = 64.
       	_out.settings=this;
        ProbeConnection conn=new ProbeConnection(_out);
        RawData reader=new RawData();
        conn.setParser(reader);
        conn.setHost(System.getProperty("probe.host", "203.0.113.2"));
       	_out.setConnection(conn);
        _out.setDepth(scanParams.lineCount/2);
		return _out;
}
@Override
public boolean usesDataLink(){
		return true;
}
public WmpProbeSimple(String _suffix){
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
	// Zoom steps run from 100 to 180 with unit divisors, matching ConvexProbeWmp.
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
}
}
