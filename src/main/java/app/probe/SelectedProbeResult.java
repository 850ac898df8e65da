/*
 * Resolves the active node of the attached probe: node 0 by default, or, for multi-node probes,
 * the index reported by the transducer setting when it supports indexed selection; null when no
 * probe is attached.
 */
package app.probe;

public class SelectedProbeResult extends UltrasoundDevice
{

    public SelectedProbeResult(MessageCodec codec)
    {
        super(codec);
    }

    @Override
    public ProbeNode getActiveGroup()
    {
        if(getProbe() != null)
        {
            int i = 0;
            if(getProbe().getNodeCount() > 1)
            {
                BeamformerFrontEnd frontEnd = (BeamformerFrontEnd)getSetting(Setting.SettingKey.TRANSDUCER.toString());
                if(frontEnd != null && (frontEnd instanceof IndexedSelection))
                    i = ((IndexedSelection)frontEnd).selectedIndex();
            }
            return getProbe().getNode(i);
        } 
        else
        {
            return null;
        }
    }
}
