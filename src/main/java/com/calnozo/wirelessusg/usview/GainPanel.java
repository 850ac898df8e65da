package com.calnozo.wirelessusg.usview;

import android.content.Context;
import android.graphics.Canvas;

import com.calnozo.wirelessusg.AppSettings;

/**
 * The B view: the B image, and at its right edge the TGC curve (the eight gains down the depth, further
 * right for more gain).
 */
public class GainPanel extends BaseView {
    private static GainPanel instance;

    public GainPanel(Context context) {
        super(context);
    }

    /** The panel (a new one when there is none, or renew); with a null context, the one there is. */
    public static GainPanel getInstance(Context context, boolean largeScreen, boolean renew) {
        if (context != null && (instance == null || renew)) {
            instance = new GainPanel(context);
            instance.setLargeScreen(largeScreen);
        }
        return instance;
    }

    @Override
    protected void drawFrame(Canvas canvas, int w, int h) {
        super.drawFrame(canvas, w, h);
        float span = 40f * getResources().getDisplayMetrics().density, lastX = 0, lastY = 0;
        for (int i = 0; i < 8; i++) {
            float x = w - span + span * AppSettings.getTgc(i) / 255f, y = h * (i + 0.5f) / 8f;
            if (i > 0)
                canvas.drawLine(lastX, lastY, x, y, marks);
            canvas.drawCircle(x, y, 3f, marks);
            lastX = x;
            lastY = y;
        }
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
