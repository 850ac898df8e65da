package app.probe2;

/**
 * Device with two sub-channels, A and B, named after this device;
 * channel 0 is selected first.
 */
public class SplitDevice extends DelegatingChannel {

    public SplitDevice (String l) {
        super (l);
        // Labels without the "SX-5C " prefix get no family and no sub-channels.
        if (!l.startsWith ("SX-5C ")) return;
        setTypeCode ("WXP");
        int space = modelCode.indexOf (" ");
        // A or B goes before the first space of name; for example, "SX-5C 1" gives "SX-5CA 1".
        String nameA = l.substring (0, space) + "A" + l.substring (space);
        String nameB = l.substring (0, space) + "B" + l.substring (space);
        primary = new UsbPortA (nameA);
        secondary = new UsbPortB (nameB);
        selectChannel (0);
    }

    @Override
    public boolean isReady () {
        return true;
    }

    @Override
    public ScanMode buildSnapshot () {
        StatusFrameProvider towSurvey = new StatusFrameProvider();
        DeviceState surveyState = (DeviceState) active.buildSnapshot();
        towSurvey.frameSize = surveyState.frameSize;
        towSurvey.filter = surveyState.filter;
        towSurvey.combiner = surveyState.combiner;
        towSurvey.enhancer = surveyState.enhancer;
        towSurvey.settings = this;
        return towSurvey;
    }
}
