package common;

import com.calnozo.wirelessusg.R;

/**
 * Locked and normal images of the back button.
 */
public final class Icons {
    private Icons() {
    }

    public static final int lockedIcon = R.drawable.locked_icon;
    public static final int normalIcon = R.drawable.normal_icon;
}
