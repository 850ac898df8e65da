package app.probe2;

/**
 * UX-2D probe with two channels
 */
public class Ux2dProbe extends DelegatingChannel
{


    /**
     * The copy is rebuilt from modelCode rather than the original label, then switched to the same
     * selector.
     */
    @Override
    public DeviceBase duplicate()
    {
        Ux2dProbe probep = new Ux2dProbe(modelCode);
        probep.selector = selector;
        probep.selectChannel(selector);

        return probep;
    }

    @Override
    public boolean supportsDoppler()
    {
        return true;
    }

    /**
     * Wraps the active channel's processors in a PaScanConfig whose device is this probe, not the
     * channel.
     */
    @Override
    public ScanMode buildSnapshot()
    {
        PaScanConfig mode = new PaScanConfig();
        DeviceState cda = (DeviceState) active.buildSnapshot();
        mode.frameSize = cda.frameSize;
        mode.enhancer = cda.enhancer;
        mode.filter = cda.filter;
        mode.combiner = cda.combiner;
        mode.setIndex(cda.getIndex());
        mode.settings = this;
        mode.setDepth(active.scanParams.lineCount / 2);
        return mode;
    }

    public Ux2dProbe(String label)
    {
        super(label);
        // Labels without the "UX-2D " prefix leave both channels unset.
        if (!label.startsWith("UX-2D "))
            return;

        setTypeCode("UXC");

        int pos = modelCode.indexOf(" ");
        // "A" or "B" is inserted into label at the index of the first space in modelCode.
        String labelA = label.substring(0, pos)+"A"+label.substring(pos);
        String labelB = label.substring(0, pos)+"B"+label.substring(pos);

        primary = new Ux2dChannelA(labelA);
        secondary = new Ux2dChannelB(labelB);
        selectChannel(0);
    }


}
