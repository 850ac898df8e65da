package com.calnozo.wirelessusg.usview;

import android.content.Context;
import android.graphics.Canvas;

import com.calnozo.wirelessusg.AppSettings;

import app.data.BModeData;

/**
 * The B view with its frequency: the frequency step, and H while the frame is harmonic, at the top left.
 */
public class FrequencyPanel extends BaseView {
    private static FrequencyPanel instance;

    public FrequencyPanel(Context context) {
        super(context);
    }

    /** The panel (a new one when there is none, or renew); with a null context, the one there is. */
    public static FrequencyPanel getInstance(Context context, boolean largeScreen, boolean renew) {
        if (context != null && (instance == null || renew)) {
            instance = new FrequencyPanel(context);
            instance.setLargeScreen(largeScreen);
        }
        return instance;
    }

    @Override
    protected void drawFrame(Canvas canvas, int w, int h) {
        super.drawFrame(canvas, w, h);
        BModeData b = bData();
        if (b != null)
            canvas.drawText("F" + AppSettings.getFrequency() + (b.harmonicIndex > 0 ? " H" : ""), 4f, text.getTextSize() + 4f, text);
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
