package com.calnozo.wirelessusg.usview;

import android.content.Context;

/**
 * The dual PW view: two PW views (ChartView) side by side; new frames go to the active one (touch one to
 * make it active) while the other keeps its last frame.
 */
public class FocusPanel extends GroupView {
    private static FocusPanel instance;

    public FocusPanel(Context context) {
        super(context);
        addChild(new ChartView(context));
        addChild(new ChartView(context));
    }

    /** The panel (a new one when there is none, or renew); with a null context, the one there is. */
    public static FocusPanel getInstance(Context context, boolean largeScreen, boolean renew) {
        if (context != null && (instance == null || renew)) {
            instance = new FocusPanel(context);
            instance.setLargeScreen(largeScreen);
        }
        return instance;
    }

    @Override
    public boolean isMeasuring() {
        return true;
    }

    @Override
    public boolean isPwMode() {
        return true;
    }

    @Override
    public boolean readsChannelCache() {
        return true;
    }
}
