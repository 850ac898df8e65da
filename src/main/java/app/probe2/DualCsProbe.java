/*
 * For suffixes starting "SX-4CS ", types itself WXP, makes channel probes A and B, and selects
 * channel 0; other suffixes leave both channels unset.
 */
package app.probe2;

public class DualCsProbe extends DelegatingChannel{
	    @Override
	    public boolean hasExtendedMode(){
	            return true;
	    }
public DualCsProbe(String suffix){
super(suffix);
	    if (!suffix.startsWith("SX-4CS ")){
        
	                return;
	    }
	            setTypeCode("WXP");
// The split point is modelCode's first space, not suffix's.
int spaceIndex=modelCode.indexOf(" ");
	String uuidA=suffix.substring(0,spaceIndex)+"A"+suffix.substring(spaceIndex);
	String uuidB=suffix.substring(0,spaceIndex)+"B"+suffix.substring(spaceIndex);
	    primary=new CsProbeA(uuidA);
	    secondary=new CsProbeB(uuidB);
	    selectChannel(0);
}
}
