// Stand-in for the probe maker's measurement library (com.sonoptek.measurekit), which no registry serves.
// It keeps the app's display density for the marks it draws.
package com.sonoptek.measurekit;

import android.content.Context;

public final class MeasureKit
{
    private MeasureKit() {}

    public static void init(Context context)
    {
        MeasureStyle.density = context.getResources().getDisplayMetrics().density;
    }
}
