package app.probe2;

public abstract class PaDeviceBase extends DeviceBase
{
    public PaDeviceBase(String label)
    {
        super(label);
    }

    protected boolean paOn;

    /**
     * The suffix gives the same device a different label for each PA state.
     */
    @Override
    public String getLabel()
    {
        return super.getLabel()+(paOn ? "_PAON" : "_PAOFF");
    }


    public void setPaOn(boolean val)
    {
        paOn = val;
    }

    /**
     * A head that has no table of its own, in the given PA state: one side of a head whose PA state
     * is chosen by channel.
     */
    static PaDeviceBase withPa(String label, boolean on)
    {
        PaDeviceBase head = new PaDeviceBase(label) { };
        head.setPaOn(on);
        return head;
    }

    /**
     * Always returns a PaScanSettings. When elastography is supported, it gets a connection with a
     * single ChainFilter.
     */
    @Override
    public ScanMode buildSnapshot()
    {
        PaScanSettings settings = new PaScanSettings();
        if (supportsElastography())
        {
            ProbeConnection pc = new ProbeConnection(settings);
            pc.addFilter(new ChainFilter());
            settings.setConnection(pc);
        }
        settings.frameSize = createImageProcessor();
        settings.filter = createFrameFilter();
        settings.combiner = createOutputStage();
        settings.enhancer = getParameters();
        settings.settings = this;
        settings.setIndex(getDefaultRange());
        // The centre line is half of lineCount; for example, 128 lines give 64.
        settings.setDepth(scanParams.lineCount / 2);
        return settings;
    }

}
