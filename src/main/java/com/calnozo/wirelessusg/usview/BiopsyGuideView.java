package com.calnozo.wirelessusg.usview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.View;

import imaging.ImageTransform;

/**
 * The biopsy guide over a B image: the path a needle takes from the edge of the probe's face (type 1 one
 * line, type 2 the two edges of the bracket's range, 0 none), from the left edge or, mirrored, the right
 * one; depth marks every 10 mm along it, with their numbers while BaseView's numbers are shown. The
 * magnetic needle (USBiopsyView) is drawn while it is shown.
 */
public class BiopsyGuideView extends View {
    /** The guide's angles below the face, degrees: the single line, then the range's two edges. */
    static final float[] GUIDE_ANGLES = {45f, 35f, 55f};

    protected int guideType;
    protected boolean guideMirrored;
    protected boolean needleShown;
    private final Paint guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** The view's text: labels, numbers. */
    protected final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BiopsyGuideView(Context context) {
        super(context);
        guidePaint.setColor(0xff00ff00);
        guidePaint.setStrokeWidth(2f);
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setPathEffect(new DashPathEffect(new float[]{8f, 6f}, 0f));
        text.setColor(0xffffffff);
        text.setTextSize(14f * getResources().getDisplayMetrics().density);
    }

    public void setGuideType(int type) {
        guideType = type;
        redraw();
    }

    public boolean isGuideMirrored() {
        return guideMirrored;
    }

    public void setGuideMirrored(boolean mirrored) {
        guideMirrored = mirrored;
        redraw();
    }

    public void setNeedleShown(boolean shown) {
        needleShown = shown;
        redraw();
    }

    void redraw() {
        invalidate();
    }

    /** Draws the guide from the face edge (mm) at depth of the image (mm) through t. */
    protected void drawGuide(Canvas canvas, ImageTransform t, PointF edge, float depth) {
        if (guideType == 1 || guideType == 2) {
            for (int k = guideType == 1 ? 0 : 1; k <= (guideType == 1 ? 0 : 2); k++) {
                double a = Math.toRadians(GUIDE_ANGLES[k]);
                // from the left edge inward (to +x), or mirrored from the right edge
                float side = guideMirrored ? 1 : -1, sx = side * Math.abs(edge.x);
                float dx = -side * (float) Math.cos(a), dy = (float) Math.sin(a);
                float length = (depth - edge.y) / dy;
                PointF from = t.mapPoint(new PointF(sx, edge.y));
                PointF to = t.mapPoint(new PointF(sx + dx * length, edge.y + dy * length));
                canvas.drawLine(from.x, from.y, to.x, to.y, guidePaint);
                for (int mm = 10; mm < length; mm += 10) {
                    PointF p = t.mapPoint(new PointF(sx + dx * mm, edge.y + dy * mm));
                    canvas.drawCircle(p.x, p.y, 2f, guidePaint);
                    if (BaseView.areNumbersShown())
                        canvas.drawText(String.valueOf(mm), p.x + 4f, p.y, text);
                }
            }
        }
        if (needleShown)
            USBiopsyView.draw(canvas, t);
    }
}
