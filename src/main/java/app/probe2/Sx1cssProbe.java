/*
 * Two-channel SX-1CSS probe with Doppler and elastography support; the connection host of its
 * snapshot comes from the probe.host system property.
 */
package app.probe2;

public class Sx1cssProbe extends DelegatingChannel
{

    public Sx1cssProbe(String label)
    {
        super(label);
        // A label that does not start with "SX-1CSS " leaves the probe without channels. Otherwise
        // "A" and "B" are inserted into the label at the index of the first space in modelCode.
        if (!label.startsWith("SX-1CSS "))
            return;

        setTypeCode("WXP");

        int pos = modelCode.indexOf(" ");
        String labelA = label.substring(0, pos)+"A"+label.substring(pos);
        String labelB = label.substring(0, pos)+"B"+label.substring(pos);

        primary = new Sx1cssChannelA(labelA);
        secondary = new Sx1cssChannelB(labelB);
        selectChannel(0);
    }

    @Override
    public boolean supportsDoppler()
    {
        return true;
    }

    @Override
    public boolean supportsElastography()
    {
        return true;
    }

    @Override
    public ScanMode buildSnapshot()
    {
        StatusFrameProvider sfp = (StatusFrameProvider) super.buildSnapshot();
        ProbeConnection pc = (ProbeConnection) sfp.connection;
        // The fixed default host is used only when probe.host is unset.
        pc.setHost(System.getProperty("probe.host", "203.0.113.1"));
        return sfp;
    }
}
