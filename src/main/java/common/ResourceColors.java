package common;

import com.calnozo.wirelessusg.R;

/**
 * Colour resources under the names the code uses.
 */
public final class ResourceColors {
    private ResourceColors() {
    }

    public static final int accent = R.color.accent;
    public static final int textSelected = R.color.textSelected;
}
