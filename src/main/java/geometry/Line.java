package geometry;

import android.graphics.PointF;

/** The straight line through two screen points. */
public class Line {
    private final PointF a;
    private final PointF b;

    public Line(PointF a, PointF b) {
        this.a = a;
        this.b = b;
    }

    /** The x where the line crosses height y; infinite or NaN for a horizontal line. */
    public float getXAtY(float y) {
        return a.x + (y - a.y) * (b.x - a.x) / (b.y - a.y);
    }
}
