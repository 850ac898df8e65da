package com.calnozo.wirelessusg.usview;

import android.content.Context;

/**
 * The view of the screen before any frame: blank (black) until a probe's frames pick a view.
 */
public class ModePanel extends BaseView {
    private static ModePanel instance;

    public ModePanel(Context context) {
        super(context);
    }

    /** The panel (a new one when there is none); with a null context, the one there is. */
    public static ModePanel getInstance(Context context) {
        if (context != null && instance == null)
            instance = new ModePanel(context);
        return instance;
    }

    @Override
    public boolean isBlank() {
        return true;
    }
}
