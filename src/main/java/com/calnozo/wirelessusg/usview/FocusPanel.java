package com.calnozo.wirelessusg.usview;

import android.content.Context;

import app.data.PwData;
import common.ListItem;

/**
 * The dual PW view: two PW views (ChartView) side by side, the left one for the frames of PW gate 0
 * (PwData.index), the right one for gate 1. Measures go to the one touched last.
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
    protected BaseView target(ListItem rec) {
        PwData pw = (PwData) rec.data.data.get("pw_data");
        return children.get(pw != null && pw.index == 1 ? 1 : 0);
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
