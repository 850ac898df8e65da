package app.probe2;

public class Sx3cProbe extends DelegatingChannel
{

    public Sx3cProbe(String label)
    {
        super(label);
        // Labels without the "SX-3C " prefix leave primary and secondary unset.
        if (!label.startsWith("SX-3C "))
            return;

        setTypeCode("WXP");

        int pos = modelCode.indexOf(" ");
        // "A" or "B" is inserted into label at the index of the first space in modelCode.
        String labelA = label.substring(0, pos)+"A"+label.substring(pos);
        String labelB = label.substring(0, pos)+"B"+label.substring(pos);

        primary = new Sx3cChannelA(labelA);
        secondary = new Sx3cChannelB(labelB);
        selectChannel(0);
    }

    @Override
    public boolean supportsDoppler()
    {
        return true;
    }

}
