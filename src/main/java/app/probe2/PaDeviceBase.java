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
        settings.imageProcessor = createImageProcessor();
        settings.frameFilter = createFrameFilter();
        settings.outputStage = createOutputStage();
        settings.parameters = getParameters();
        settings.device = this;
        settings.setRange(getDefaultRange());
        // The centre line is half of lineCount; for example, 128 lines give 64.
        settings.setCenterLine(scanParams.lineCount / 2);
        return settings;
    }

}
