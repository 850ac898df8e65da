package app.probe2;

/**
 * Device with two sub-channels, like {@link SplitDevice}, but built on
 * {@code UsbPortA2}/{@code UsbPortB2}; channel 0 is selected first.
 */
public class BridgeDevice extends DelegatingChannel {

    public BridgeDevice (String l) {
        super (l);
        setTypeCode ("WXP");
        // Unlike SplitDevice, every label is split, with the letter placed before the first space.
        int space = modelCode.indexOf (" ");
        String nameA = l.substring (0, space) + "A" + l.substring (space);
        String nameB = l.substring (0, space) + "B" + l.substring (space);

        primary = new UsbPortA2 (nameA);
        secondary = new UsbPortB2 (nameB);

        selectChannel (0);
    }

    @Override
    public DeviceBase duplicate() {
        // The new device starts on channel 0. The casts below hold because the constructor always
        // sets primary to a UsbPortA2.
        DelegatingChannel cloned = new BridgeDevice (modelCode);
        cloned.selector = this.selector;

        // copy the A channel's selection before selecting the active channel
        ((UsbPortA2) cloned.primary).selectChannel (((UsbPortA2) primary).selector);

        cloned.selectChannel (this.selector);

        return cloned;
    }

    @Override
    public boolean isAttached() {
        return true;
    }

    @Override
    public boolean isReady () {
        return true;
    }

    @Override
    public ScanMode buildSnapshot () {
        PaScanConfig towSurvey = new PaScanConfig();
        DeviceState surveyState = (DeviceState) active.buildSnapshot();
        towSurvey.frameSize = surveyState.frameSize;
        towSurvey.filter = surveyState.filter;
        towSurvey.combiner = surveyState.combiner;
        towSurvey.enhancer = surveyState.enhancer;
        towSurvey.setIndex (surveyState.getIndex());
        towSurvey.settings = this;
        // Depth is half the active channel's range; for example, range 40 gives depth 20.
        towSurvey.setDepth (active.scanParams.lineCount / 2);

        return towSurvey;
    }
}
