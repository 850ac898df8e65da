package app.settings;

import com.calnozo.wirelessusg.R;

/**
 * String resources under the names the code uses.
 */
public final class ResourceValues {
    private ResourceValues() {
    }

    public static final int EXPORT_DONE = R.string.EXPORT_DONE;
    public static final int addLabel = R.string.addLabel;
    public static final int addressEmpty = R.string.addressEmpty;
    public static final int biopsyEnhance = R.string.biopsyEnhance;
    public static final int channelChanged = R.string.channelChanged;
    public static final int channelUnchanged = R.string.channelUnchanged;
    public static final int colorDisabledLabel = R.string.colorDisabledLabel;
    public static final int colorEnabledLabel = R.string.colorEnabledLabel;
    public static final int colorInvert = R.string.colorInvert;
    public static final int compare = R.string.compare;
    public static final int compareExit = R.string.compareExit;
    public static final int examTypeLabel = R.string.examTypeLabel;
    public static final int gender_female = R.string.gender_female;
    public static final int gender_male = R.string.gender_male;
    public static final int imageSaved = R.string.imageSaved;
    public static final int label_address = R.string.label_address;
    public static final int label_age = R.string.label_age;
    public static final int label_detail = R.string.label_detail;
    public static final int label_device = R.string.label_device;
    public static final int label_gender = R.string.label_gender;
    public static final int label_gestation = R.string.label_gestation;
    public static final int label_id = R.string.label_id;
    public static final int label_name = R.string.label_name;
    public static final int label_probe = R.string.label_probe;
    public static final int levelLabel = R.string.levelLabel;
    public static final int measureLabel = R.string.measureLabel;
    public static final int noSelection = R.string.noSelection;
    public static final int notConnected = R.string.notConnected;
    public static final int off = R.string.off;
    public static final int on = R.string.on;
    public static final int passwordError = R.string.passwordError;
    public static final int ping_failed = R.string.ping_failed;
    public static final int probeNotConnected = R.string.probeNotConnected;
    public static final int reportSavedMessage = R.string.reportSavedMessage;
    public static final int save_failed = R.string.save_failed;
    public static final int stateOff = R.string.stateOff;
    public static final int stateOn = R.string.stateOn;
    public static final int vesselFlow = R.string.vesselFlow;
}
