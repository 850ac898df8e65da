package com.calnozo.wirelessusg.usview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * The colour (or power) view: the B image with the frame's flow box. In compare mode the view is split,
 * the B image alone on the left and with its flow box on the right.
 */
public class ColorPanel extends BaseView {
    private static ColorPanel instance;
    private boolean compare;

    public ColorPanel(Context context) {
        super(context);
    }

    /** The panel (a new one when there is none, or renew); with a null context, the one there is. */
    public static ColorPanel getInstance(Context context, boolean largeScreen, boolean renew) {
        if (context != null && (instance == null || renew)) {
            instance = new ColorPanel(context);
            instance.setLargeScreen(largeScreen);
        }
        return instance;
    }

    public boolean isCompare() {
        return compare;
    }

    public void setCompare(boolean on) {
        compare = on;
        redraw();
    }

    /** Whether flow shows: the frame has a colour or power box. */
    public boolean isColorEnabled() {
        return flowShown && isColorAvailable();
    }

    @Override
    protected void drawFrame(Canvas canvas, int w, int h) {
        if (!compare) {
            super.drawFrame(canvas, w, h);
            return;
        }
        drawScan(canvas, new RectF(0, 0, w / 2f, h), false);
        drawScan(canvas, new RectF(w / 2f, 0, w, h), flowShown);
    }

    @Override
    public boolean isAnnotating() {
        return true;
    }

    @Override
    public boolean isColorMode() {
        return true;
    }
}
