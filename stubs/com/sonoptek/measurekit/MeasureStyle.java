// Stand-in for the probe maker's measurement library (com.sonoptek.measurekit), which no registry serves.
// How measures are drawn: yellow marks and lines, white labels of the set font size.
package com.sonoptek.measurekit;

import android.graphics.Color;
import android.graphics.Paint;

public final class MeasureStyle
{
    static float density = 1f;
    private static float fontSize = 14f;
    private static Paint line;
    private static Paint text;

    private MeasureStyle() {}

    /** The labels' text size, in pixels. */
    public static void setFontSize(float size)
    {
        fontSize = size;
        text = null;
    }

    static Paint linePaint()
    {
        if (line == null) {
            line = new Paint(Paint.ANTI_ALIAS_FLAG);
            line.setColor(Color.YELLOW);
            line.setStyle(Paint.Style.STROKE);
            line.setStrokeWidth(1.5f * density);
        }
        return line;
    }

    static Paint textPaint()
    {
        if (text == null) {
            text = new Paint(Paint.ANTI_ALIAS_FLAG);
            text.setColor(Color.WHITE);
            text.setTextSize(fontSize);
        }
        return text;
    }

    static float markSize()
    {
        return 5f * density;
    }
}
