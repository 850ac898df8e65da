package com.calnozo.wirelessusg.usview;

import android.content.Context;

/**
 * The triplex view: the B image with its colour (or power) box above, the PW spectrum sweep below; each
 * frame goes to both. Measures go to the part touched last, the spectrum at first.
 */
public class MeasurePanel extends GroupView {
    private static MeasurePanel instance;

    public MeasurePanel(Context context) {
        super(context);
        vertical = true;
        shared = true;
        addChild(new BaseView(context));
        addChild(new ChartView(context)).spectrumOnly = true;
        active = 1;
    }

    /** The panel (a new one when there is none, or renew); with a null context, the one there is. */
    public static MeasurePanel getInstance(Context context, boolean largeScreen, boolean renew) {
        if (context != null && (instance == null || renew)) {
            instance = new MeasurePanel(context);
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
