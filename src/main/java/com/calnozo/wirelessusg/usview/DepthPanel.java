package com.calnozo.wirelessusg.usview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;

import app.data.BModeData;

/**
 * The B view with its depth scale: a tick every 10 mm of depth at the right edge, numbered every 20 mm.
 */
public class DepthPanel extends BaseView {
    private static DepthPanel instance;

    public DepthPanel(Context context) {
        super(context);
    }

    /** The panel (a new one when there is none, or renew); with a null context, the one there is. */
    public static DepthPanel getInstance(Context context, boolean largeScreen, boolean renew) {
        if (context != null && (instance == null || renew)) {
            instance = new DepthPanel(context);
            instance.setLargeScreen(largeScreen);
        }
        return instance;
    }

    @Override
    protected void drawFrame(Canvas canvas, int w, int h) {
        super.drawFrame(canvas, w, h);
        BModeData b = bData();
        if (b == null || b.height <= 0)
            return;
        double depth = b.height * ScanImage.sampleMm(b);
        for (int mm = 0; mm <= depth; mm += 10) {
            float y = transform.mapPoint(new PointF(0, mm)).y;
            canvas.drawLine(w - (mm % 20 == 0 ? 12f : 6f), y, w, y, marks);
            if (mm % 20 == 0)
                canvas.drawText(String.valueOf(mm / 10), w - 16f - text.measureText(String.valueOf(mm / 10)), y + text.getTextSize() / 3, text);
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
