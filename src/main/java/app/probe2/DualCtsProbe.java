/*
 * Dual CTS probe: for "SX-1CTS " suffixes it builds channels A and B, and buildSnapshot wraps the
 * active channel's snapshot in a PaScanConfig that has its own data link.
 */
package app.probe2;

public class DualCtsProbe extends DelegatingChannel{
@Override
public ScanMode buildSnapshot(){
PaScanConfig comm=new PaScanConfig();
	    // Runs while usesDataLink returns true, as it does in this class.
	    if (usesDataLink()){
	            ProbeConnection colorComm=new ProbeConnection(comm);
	            RawData colorParser=new RawData();
	            colorComm.setHost(System.getProperty("probe.host", "203.0.113.1"));
	            colorComm.setParser(colorParser);
	            comm.setConnection(colorComm);
	    }
	    // Throws ClassCastException unless the active channel's snapshot is a DeviceState; its
	    // fields are then copied across.
	    DeviceState layout=(DeviceState)active.buildSnapshot();
	    comm.frameSize=layout.frameSize;
	    comm.filter=layout.filter;
	    comm.combiner=layout.combiner;
	    comm.enhancer=layout.enhancer;
	    comm.setIndex(layout.getIndex());
	    comm.settings=this;
	    // The value uses the active channel's line count, but setDepth clamps against this
	    // object's scanParams.
	    comm.setDepth(active.scanParams.lineCount/2);
return comm;
}
@Override
public boolean usesDataLink(){
		return true;
}
	@Override
	public boolean hasExtendedMode(){
	        return true;
	}

@Override
public boolean hasSecondaryChannel(){
		return true;
	}
public DualCtsProbe(String suffix){
super(suffix);
	if (!suffix.startsWith("SX-1CTS ")){
                return;
	}
        setTypeCode("WXP");
	int spaceIndex=modelCode.indexOf(" ");
	String uuidA=suffix.substring(0,spaceIndex)+"A"+suffix.substring(spaceIndex);
	String uuidB=suffix.substring(0,spaceIndex)+"B"+suffix.substring(spaceIndex);
        primary=new CtsProbeA(uuidA);
        secondary=new CtsProbeB(uuidB);
        selectChannel(0);
}
}
