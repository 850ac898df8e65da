package com.calnozo.wirelessusg.usview;

import android.content.Context;
import android.graphics.Canvas;

/**
 * The B view turned left for right: the image drawn mirrored about its middle (measures stay as placed).
 */
public class FlipPanel extends BaseView {
    private static FlipPanel instance;

    public FlipPanel(Context context) {
        super(context);
    }

    /** The panel (a new one when there is none, or renew); with a null context, the one there is. */
    public static FlipPanel getInstance(Context context, boolean largeScreen, boolean renew) {
        if (context != null && (instance == null || renew)) {
            instance = new FlipPanel(context);
            instance.setLargeScreen(largeScreen);
        }
        return instance;
    }

    @Override
    protected void drawFrame(Canvas canvas, int w, int h) {
        canvas.save();
        canvas.scale(-1f, 1f, w / 2f, 0f);
        super.drawFrame(canvas, w, h);
        canvas.restore();
    }

    @Override
    public boolean isScanning() {
        return true;
    }

    @Override
    public boolean allowsSteer() {
        return true;
    }
}
