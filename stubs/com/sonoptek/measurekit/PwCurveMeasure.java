// Stand-in for the probe maker's measurement library (com.sonoptek.measurekit), which no registry serves.
// The envelope of a PW spectrum (VesselFlow.GenCurve's curve), drawn over it, with its peak and mean velocity.
package com.sonoptek.measurekit;

import android.graphics.Canvas;
import android.graphics.Path;

public class PwCurveMeasure extends Measurement
{
    protected int[] curve;
    protected float pixelsPerLine = 1f, pixelsPerRow = 1f;

    /** One value a spectrum line: rows above the zero line. */
    public void setCurve(int[] curve)
    {
        this.curve = curve;
    }

    /** How the view draws the spectrum: pixels across per line and down per row, from the origin. */
    public void setCurveScale(float pixelsPerLine, float pixelsPerRow)
    {
        this.pixelsPerLine = pixelsPerLine;
        this.pixelsPerRow = pixelsPerRow;
    }

    @Override
    public boolean isComplete()
    {
        return curve != null && curve.length > 0;
    }

    protected double velocity(int line)
    {
        return curve[line] * pixelsPerRow * scaleY;
    }

    protected double[] range(int from, int to, boolean time)
    {
        double[] out = new double[to - from];
        for (int i = from; i < to; i++)
            out[i - from] = time ? i * pixelsPerLine * scaleX : velocity(i);
        return out;
    }

    @Override
    protected void compute()
    {
        double[] r = PulsatilityMeasure.indices(range(0, curve.length, true), range(0, curve.length, false));
        put("Vmax", r[0], unitY);
        put("TAMV", r[2], unitY);
    }

    @Override
    public void draw(Canvas canvas)
    {
        if (!isComplete())
            return;
        Path path = new Path();
        int top = 0;
        for (int i = 0; i < curve.length; i++) {
            float x = originX + i * pixelsPerLine, y = originY - curve[i] * pixelsPerRow;
            if (i == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
            if (Math.abs(curve[i]) > Math.abs(curve[top])) top = i;
        }
        canvas.drawPath(path, MeasureStyle.linePaint());
        drawLabel(canvas, originX + top * pixelsPerLine + 2 * MeasureStyle.markSize(), originY - curve[top] * pixelsPerRow);
    }
}
