// Stand-in for the probe maker's measurement library (com.sonoptek.measurekit), which no registry serves.
// A measure on the image: the view hands it touch points (view pixels) and the image's scale, and it
// computes its results in the image's units and draws itself. This base one takes no points and has no
// result; each kind of measure extends it.
package com.sonoptek.measurekit;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Measurement
{
    protected final List<PointF> points = new ArrayList<>();
    protected float scaleX = 1f, scaleY = 1f;
    protected float originX, originY;
    protected String unitX = "mm", unitY = "mm";
    protected boolean scaled;
    private boolean finished;
    private final Map<String, Double> results = new LinkedHashMap<>();
    private final Map<String, String> units = new HashMap<>();

    /** How many points the measure takes: 0 for none, -1 for a trace of any length, ended by finish(). */
    public int getPointCount()
    {
        return 0;
    }

    /** Image units per view pixel across and down (mm for B; seconds across and cm/s or mm down for PW or M). */
    public void setScale(float unitsPerPixelX, float unitsPerPixelY)
    {
        scaleX = unitsPerPixelX;
        scaleY = unitsPerPixelY;
        scaled = true;
    }

    /** The view pixel of the image's zero: the skin line for depth, the zero line and first line of a sweep. */
    public void setOrigin(float x, float y)
    {
        originX = x;
        originY = y;
    }

    /** The names of the units across and down, for the labels ("mm" both by default). */
    public void setUnits(String x, String y)
    {
        unitX = x;
        unitY = y;
    }

    /** Adds a touch point; false when the measure takes no more. */
    public boolean addPoint(float x, float y)
    {
        if (isComplete())
            return false;
        points.add(new PointF(x, y));
        return true;
    }

    /** Moves the last point, as a finger drags it. */
    public void moveLastPoint(float x, float y)
    {
        if (!points.isEmpty())
            points.get(points.size() - 1).set(x, y);
    }

    /** Ends a trace. */
    public void finish()
    {
        finished = true;
    }

    public boolean isComplete()
    {
        int n = getPointCount();
        return n < 0 ? finished && points.size() >= 2 : points.size() >= n;
    }

    public List<PointF> getPoints()
    {
        return points;
    }

    /** The results by label, in order, in the image's units; empty until the measure is complete. */
    public Map<String, Double> getResults()
    {
        results.clear();
        units.clear();
        if (isComplete())
            compute();
        return results;
    }

    /** The first result, or NaN. */
    public double getValue()
    {
        Map<String, Double> r = getResults();
        return r.isEmpty() ? Double.NaN : r.values().iterator().next();
    }

    /** The label: one "name value unit" row a result. */
    public String getText()
    {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Double> e : getResults().entrySet()) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(String.format(Locale.US, "%s %.2f %s", e.getKey(), e.getValue(), units.get(e.getKey())).trim());
        }
        return sb.toString();
    }

    /** Draws the marks, the shape and the label beside the last point. */
    public void draw(Canvas canvas)
    {
        Paint line = MeasureStyle.linePaint();
        float m = MeasureStyle.markSize();
        for (PointF p : points) {
            canvas.drawLine(p.x - m, p.y, p.x + m, p.y, line);
            canvas.drawLine(p.x, p.y - m, p.x, p.y + m, line);
        }
        drawShape(canvas, line);
        if (!points.isEmpty()) {
            PointF last = points.get(points.size() - 1);
            drawLabel(canvas, last.x + 2 * m, last.y);
        }
    }

    protected void drawLabel(Canvas canvas, float x, float y)
    {
        Paint text = MeasureStyle.textPaint();
        String[] rows = getText().split("\n");
        for (int i = 0; i < rows.length; i++)
            canvas.drawText(rows[i], x, y + i * text.getTextSize(), text);
    }

    /** The lines between the points, in order, or between each pair of them. */
    protected void drawShape(Canvas canvas, Paint paint)
    {
        for (int i = 1; i < points.size(); i += pairs() ? 2 : 1)
            canvas.drawLine(points.get(i - 1).x, points.get(i - 1).y, points.get(i).x, points.get(i).y, paint);
    }

    /** Whether the points make separate lines, two points each. */
    protected boolean pairs()
    {
        return false;
    }

    /** Fills the results through put(). */
    protected void compute() {}

    protected void put(String label, double value, String unit)
    {
        results.put(label, value);
        units.put(label, unit);
    }

    /** Point i across, in units from the origin. */
    protected double ux(int i)
    {
        return (points.get(i).x - originX) * scaleX;
    }

    /** Point i's height above the origin, in units (the velocity on a PW spectrum). */
    protected double uy(int i)
    {
        return (originY - points.get(i).y) * scaleY;
    }

    protected double dist(int i, int j)
    {
        return Math.hypot(ux(i) - ux(j), uy(i) - uy(j));
    }
}
