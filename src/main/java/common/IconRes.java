package common;

import com.calnozo.wirelessusg.R;

/**
 * Play and pause images of the live button.
 */
public final class IconRes {
    private IconRes() {
    }

    public static final int PAUSE_ICON = R.drawable.pause_icon;
    public static final int PLAY_ICON = R.drawable.play_icon;
}
