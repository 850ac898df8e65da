package app.settings;

import com.calnozo.wirelessusg.R;

/**
 * Drawable resources under the names the code uses.
 */
public final class Drawable {
    private Drawable() {
    }

    public static final int autoOptimizeOff = R.drawable.auto_optimize_off;
    public static final int autoOptimizeOn = R.drawable.auto_optimize_on;
    public static final int checkOff = R.drawable.check_off;
    public static final int checkOn = R.drawable.check_on;
    public static final int ic_failed = R.drawable.ic_failed;
    public static final int ic_saved = R.drawable.ic_saved;
    public static final int ic_success = R.drawable.ic_success;
    public static final int inputError = R.drawable.input_error;
    public static final int inputNormal = R.drawable.input_normal;
    public static final int sideBarHidden = R.drawable.side_bar_hidden;
    public static final int sideBarShown = R.drawable.side_bar_shown;
    public static final int tabNormal = R.drawable.tab_normal;
    public static final int tabSelected = R.drawable.tab_selected;
}
