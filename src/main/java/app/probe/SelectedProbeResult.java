package app.probe;

public class SelectedProbeResult extends ProbeSession
{

    public SelectedProbeResult(MessageCodec codec)
    {
        super(codec);
    }

    @Override
    public ProbeNode selectResult()
    {
        // Returns null without a probe source. Index 0 is used when there is one probe, or when
        // the transducer setting is missing or not an IndexedSelection.
        if(getProbeSource() != null)
        {
            int i = 0;
            if(getProbeSource().probeCount() > 1)
            {
                BeamformerFrontEnd frontEnd = (BeamformerFrontEnd)findSetting(Setting.SettingKey.TRANSDUCER.toString());
                if(frontEnd != null && (frontEnd instanceof IndexedSelection))
                    i = ((IndexedSelection)frontEnd).selectedIndex();
            }
            return getProbeSource().getProbe(i);
        } 
        else
        {
            return null;
        }
    }
}
