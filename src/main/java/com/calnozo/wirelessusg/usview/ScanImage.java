package com.calnozo.wirelessusg.usview;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import app.data.BModeData;
import app.data.ColorData;
import app.data.PowerData;
import imaging.ImageTransform;

/**
 * Scan conversion of a B frame for the views: its lines fan out from a circle of radius baseOffset (mm)
 * over baseSpan radians (a linear probe is a very large circle, a phased one a point), its samples go down
 * each line at the depth one sample spans at the frame's sampling clock (zoomLevel). The colour or power
 * box is laid over the lines left..right and samples top..bottom it covers.
 */
class ScanImage {
    private int[] map;
    private String mapKey;

    /** mm one sample spans: sound goes there and back at 1540 m/s, sampled at zoomLevel Hz. */
    static double sampleMm(BModeData b) {
        if (b.zoomLevel > 0)
            return 770000.0 / b.zoomLevel;
        return b.zoomWeight / b.height;
    }

    /** Fits the frame into r, top aligned and centred across; t gets mm per pixel and the face's middle. */
    static void fit(BModeData b, RectF r, ImageTransform t) {
        double radius = b.baseOffset, half = b.baseSpan / 2, depth = b.height * sampleMm(b);
        double xMax = (radius + depth) * Math.sin(Math.min(half, Math.PI / 2));
        double yMin = radius * Math.cos(half) - radius;
        float scale = (float) Math.max(2 * xMax / r.width(), (depth - yMin) / r.height());
        t.set(scale, r.centerX(), (float) (r.top - yMin / scale));
    }

    /**
     * The frame drawn into a bitmap of r's size (flow: the frame's ColorData or PowerData, or null); t is
     * set for r. invert swaps the colours of flow toward and away from the probe.
     */
    Bitmap render(BModeData b, Object flow, RectF r, ImageTransform t, boolean invert) {
        fit(b, r, t);
        int w = Math.max(1, (int) r.width()), h = Math.max(1, (int) r.height());
        int[] idx = map(b, w, h, t.getScale());
        int[] grays = b.grayMap;
        int[] px = new int[w * h];
        byte[] cells = null;
        int left = 0, right = -1, top = 0, bottom = -1;
        if (flow instanceof ColorData) {
            ColorData c = (ColorData) flow;
            cells = c.data;
            left = c.left; right = c.right; top = c.top; bottom = c.bottom;
        } else if (flow instanceof PowerData) {
            PowerData p = (PowerData) flow;
            cells = p.data;
            left = p.left; right = p.right; top = p.top; bottom = p.bottom;
        }
        for (int k = 0; k < px.length; k++) {
            int i = idx[k];
            if (i < 0 || i >= b.data.length) {
                px[k] = Color.BLACK;
                continue;
            }
            int line = i / b.height, sample = i % b.height;
            if (cells != null && line >= left && line <= right && sample >= top && sample <= bottom) {
                int cell = (line - left) * (bottom - top + 1) + sample - top;
                int v = cell < cells.length ? cells[cell] : 0;
                if (v != 0) {
                    px[k] = flow instanceof PowerData ? flowPower(v & 0xff) : flowColor(invert ? -v : v);
                    continue;
                }
            }
            int g = b.data[i] & 0xff;
            if (grays != null && grays.length > g)
                g = Math.max(0, Math.min(255, grays[g]));
            px[k] = Color.rgb(g, g, g);
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }

    /** Red for flow toward the probe, blue away, brighter with speed. */
    static int flowColor(int v) {
        int level = 80 + Math.min(127, Math.abs(v)) * 175 / 127;
        return v > 0 ? Color.rgb(level, 0, 0) : Color.rgb(0, 0, level);
    }

    static int flowPower(int p) {
        return Color.rgb(p, p * 3 / 5, 0);
    }

    /** For each pixel of a w x h image at scale mm/px, the sample it shows (line * height + sample), or -1. */
    private int[] map(BModeData b, int w, int h, float scale) {
        String key = w + "," + h + "," + scale + "," + b.baseOffset + "," + b.baseSpan + "," + b.width + "," + b.height;
        if (key.equals(mapKey))
            return map;
        double radius = b.baseOffset, half = b.baseSpan / 2, dmm = sampleMm(b);
        double yMin = radius * Math.cos(half) - radius;
        int[] out = new int[w * h];
        for (int j = 0; j < h; j++) {
            double y = (j + 0.5) * scale + yMin + radius;
            for (int i = 0; i < w; i++) {
                double x = (i + 0.5 - w / 2.0) * scale;
                int line = (int) Math.round((Math.atan2(x, y) + half) / b.baseSpan * (b.width - 1));
                int sample = (int) Math.floor((Math.hypot(x, y) - radius) / dmm);
                out[j * w + i] = line >= 0 && line < b.width && sample >= 0 && sample < b.height
                        ? line * b.height + sample : -1;
            }
        }
        map = out;
        mapKey = key;
        return out;
    }
}
