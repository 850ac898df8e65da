package com.calnozo.wirelessusg.usview;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import com.sonoptek.magneticpositiondemo.jni.Needle;

import imaging.ImageTransform;

/**
 * The magnetic needle over the image: the segment Needle.detect found (x across, z in depth, mm), and its
 * path on to the bottom of the image. mode is 1 once a needle has been found since init(), 0 before.
 */
public class USBiopsyView {
    public static int mode;
    private static Needle.Result needle;
    private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    static {
        paint.setColor(0xffffff00);
        paint.setStrokeWidth(3f);
    }

    /** No needle yet. */
    public static void init() {
        mode = 0;
        needle = null;
    }

    static void setNeedle(Needle.Result result) {
        needle = result;
        if (result != null && result.start != null && result.end != null)
            mode = 1;
    }

    static void draw(Canvas canvas, ImageTransform t) {
        Needle.Result n = needle;
        if (n == null || n.start == null || n.end == null)
            return;
        PointF a = t.mapPoint(new PointF((float) n.start.x, (float) n.start.z));
        PointF b = t.mapPoint(new PointF((float) n.end.x, (float) n.end.z));
        canvas.drawLine(a.x, a.y, b.x, b.y, paint);
        if (b.y > a.y) {
            // its path ahead, to the bottom of the canvas
            float y = canvas.getHeight(), x = b.x + (y - b.y) * (b.x - a.x) / (b.y - a.y);
            paint.setAlpha(96);
            canvas.drawLine(b.x, b.y, x, y, paint);
            paint.setAlpha(255);
        }
    }
}
