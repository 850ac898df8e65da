// Stand-in for the probe maker's measurement library (com.sonoptek.measurekit), which no registry serves.
// A traced outline, closed from its last point to its first; the area inside it.
package com.sonoptek.measurekit;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

public class AreaMeasure extends TraceMeasure
{
    @Override
    protected void compute()
    {
        double twice = 0;
        for (int i = 0; i < points.size(); i++) {
            int j = (i + 1) % points.size();
            twice += ux(i) * uy(j) - ux(j) * uy(i);
        }
        put("Area", Math.abs(twice) / 2, unitX + "²");
    }

    @Override
    protected void drawShape(Canvas canvas, Paint paint)
    {
        super.drawShape(canvas, paint);
        if (points.size() > 2) {
            PointF a = points.get(points.size() - 1), b = points.get(0);
            canvas.drawLine(a.x, a.y, b.x, b.y, paint);
        }
    }
}
