package app.settings;

import com.calnozo.wirelessusg.R;

/**
 * Layout resources under the names the code uses.
 */
public final class Layout {
    private Layout() {
    }

    public static final int busyDialog = R.layout.busy_dialog;
    public static final int calibratedDialog = R.layout.calibrated_dialog;
    public static final int calibratingDialog = R.layout.calibrating_dialog;
    public static final int guidePopup = R.layout.guide_popup;
    public static final int item_info_row = R.layout.item_info_row;
    public static final int listItemLarge = R.layout.list_item_large;
    public static final int listItemSmall = R.layout.list_item_small;
    public static final int listPopup = R.layout.list_popup;
    public static final int mainLandscape = R.layout.main_landscape;
    public static final int mainPortrait = R.layout.main_portrait;
    public static final int menu_color = R.layout.menu_color;
    public static final int menu_doppler = R.layout.menu_doppler;
    public static final int menu_measure = R.layout.menu_measure;
    public static final int menu_obstetric = R.layout.menu_obstetric;
    public static final int pacsPopup = R.layout.pacs_popup;
    public static final int popupFourHorizontal = R.layout.popup_four_horizontal;
    public static final int popupFourVertical = R.layout.popup_four_vertical;
    public static final int popupTwoHorizontal = R.layout.popup_two_horizontal;
    public static final int popupTwoVertical = R.layout.popup_two_vertical;
    public static final int popup_image_picker = R.layout.popup_image_picker;
    public static final int popup_privacy = R.layout.popup_privacy;
    public static final int popup_result = R.layout.popup_result;
    public static final int popup_worklist_detail = R.layout.popup_worklist_detail;
    public static final int resetConfigPopup = R.layout.reset_config_popup;
    public static final int settingsPopup = R.layout.settings_popup;
    public static final int tgcPopup = R.layout.tgc_popup;
    public static final int unlockPopup = R.layout.unlock_popup;
    public static final int worklistPopup = R.layout.worklist_popup;
}
