// Stand-in for the probe maker's measurement library (com.sonoptek.measurekit), which no registry serves.
// An ellipse: one axis from two points, the other half-axis to the third point; its area and circumference.
package com.sonoptek.measurekit;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

public class EllipseMeasure extends Measurement
{
    @Override
    public int getPointCount()
    {
        return 3;
    }

    /** The half-axes in units: along points 0-1, and point 2's distance from that axis. */
    protected double[] halfAxes()
    {
        double ax = ux(1) - ux(0), ay = uy(1) - uy(0);
        double len = Math.hypot(ax, ay);
        double b = len == 0 ? 0 : Math.abs(ax * (uy(2) - uy(0)) - ay * (ux(2) - ux(0))) / len;
        return new double[] {len / 2, b};
    }

    /** Ramanujan's approximation. */
    protected double circumference()
    {
        double[] h = halfAxes();
        double a = h[0], b = h[1];
        return Math.PI * (3 * (a + b) - Math.sqrt((3 * a + b) * (a + 3 * b)));
    }

    @Override
    protected void compute()
    {
        double[] h = halfAxes();
        put("Area", Math.PI * h[0] * h[1], unitX + "²");
        put("Circ", circumference(), unitX);
    }

    @Override
    protected void drawShape(Canvas canvas, Paint paint)
    {
        if (points.size() < 3) {
            super.drawShape(canvas, paint);
            return;
        }
        PointF p0 = points.get(0), p1 = points.get(1), p2 = points.get(2);
        float a = (float) Math.hypot(p1.x - p0.x, p1.y - p0.y) / 2;
        float b = a == 0 ? 0 : Math.abs((p1.x - p0.x) * (p2.y - p0.y) - (p1.y - p0.y) * (p2.x - p0.x)) / (2 * a);
        canvas.save();
        canvas.translate((p0.x + p1.x) / 2, (p0.y + p1.y) / 2);
        canvas.rotate((float) Math.toDegrees(Math.atan2(p1.y - p0.y, p1.x - p0.x)));
        canvas.drawOval(new RectF(-a, -b, a, b), paint);
        canvas.restore();
    }
}
