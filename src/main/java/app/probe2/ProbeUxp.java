package app.probe2;

public class ProbeUxp extends DelegatingChannel {
    public ProbeUxp(String name) {
        super(name);
        // Unlike the SX types, there is no name-prefix check. The name must contain a space, or
        // indexOf returns -1 and substring throws.
        this.setTypeCode("UXP");

        // Create sub-devices A and B
        int spaceIndex = deviceName.indexOf(" ");
        String bmName = name.substring(0, spaceIndex) + "A" + name.substring(spaceIndex);
        String blName = name.substring(0, spaceIndex) + "B" + name.substring(spaceIndex);
        this.primary = new UxpPart(bmName);
        this.secondary = new UxpSubPart(blName);
        this.selectChannel(0);
    }

    @Override
    public DeviceBase cloneProbe() {
        // The primary part's own channel is copied before the outer channel is selected, so the
        // copy starts on the same channel pair.
        DelegatingChannel collection = new ProbeUxp(deviceName);
        collection.selector = this.selector;
        UxpPart bm = (UxpPart)collection.primary;
        UxpPart currentPrimary = (UxpPart)primary;
        bm.selectChannel(currentPrimary.selector);
        collection.selectChannel(this.selector);
        return collection;
    }

    @Override
    public boolean isDual() {
        return true;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public ScanMode createFrame() {
        PaScanConfig config = new PaScanConfig();
        DeviceState state = (DeviceState) active.createFrame();
        config.frameSize = state.frameSize;
        config.viewX = state.viewX;
        config.viewY = state.viewY;
        config.viewState = state.viewState;
        config.setImageMode(state.getImageMode());
        config.settings = this;
        config.setDepth(this.active.scanParams.lineCount / 2);
        return config;
    }


}
