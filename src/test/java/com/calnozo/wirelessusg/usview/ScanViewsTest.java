package com.calnozo.wirelessusg.usview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;

import com.sonoptek.magneticpositiondemo.jni.Needle;
import com.sonoptek.measurekit.DistanceMeasure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import app.data.BModeData;
import app.data.ColorData;
import app.data.DataSet;
import common.ListItem;
import geometry.Vector3;

import static org.robolectric.Shadows.shadowOf;

/** The B views: the scan geometry, the colour box, the guide and needle, measures and cine steps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanViewsTest {
    static final float LINEAR = 100000f, APERTURE = 38.4f;
    final Context ctx = RuntimeEnvironment.getApplication();

    /** 64 lines of 100 samples of 0.4 mm. */
    static DataSet frame(float radius, float span, int gray) {
        BModeData b = new BModeData();
        b.width = 64;
        b.height = 100;
        b.baseOffset = radius;
        b.baseSpan = span;
        b.zoomLevel = 770000f / 0.4f;
        b.data = new byte[64 * 100];
        java.util.Arrays.fill(b.data, (byte) gray);
        DataSet d = new DataSet();
        d.data.put("b_data", b);
        return d;
    }

    static Bitmap draw(BaseView v, int w, int h) {
        v.layout(0, 0, w, h);
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bm));
        return bm;
    }

    static int at(Bitmap bm, BaseView v, float xMm, float yMm) {
        PointF p = v.getTransform().mapPoint(new PointF(xMm, yMm));
        return bm.getPixel((int) p.x, (int) p.y);
    }

    static void bright(DataSet d, int line, int sample) {
        BModeData b = (BModeData) d.data.get("b_data");
        for (int s = sample - 1; s <= sample + 1; s++)
            b.data[line * b.height + s] = (byte) 255;
    }

    @Test
    public void brightSampleLandsWhereTheProbeGeometryPutsIt() {
        // linear: line 48 of 0..63 across 38.4 mm, sample 25 at 10.2 mm
        DataSet lin = frame(LINEAR, APERTURE / LINEAR, 0);
        bright(lin, 48, 25);
        GainPanel v = new GainPanel(ctx);
        v.setRecord(new ListItem(lin));
        Bitmap bm = draw(v, 400, 400);
        assertEquals(0.1f, v.getTransform().getScale(), 1e-3);
        float x = (48 / 63f - 0.5f) * APERTURE;
        assertEquals(255, Color.red(at(bm, v, x, 10.2f)));
        assertEquals(0, Color.red(at(bm, v, -x, 10.2f)));
        // convex, radius 60 mm over 60 degrees: line 0 at -30 degrees, sample 50 at radius 80.2 mm
        DataSet cvx = frame(60f, (float) Math.toRadians(60), 0);
        bright(cvx, 0, 50);
        v.setRecord(new ListItem(cvx));
        bm = draw(v, 400, 400);
        assertEquals(0.25f, v.getTransform().getScale(), 1e-3);
        float r = 80.2f, a = (float) Math.toRadians(-30);
        assertEquals(255, Color.red(at(bm, v, (float) (r * Math.sin(a)), (float) (r * Math.cos(a) - 60))));
        assertEquals(0, Color.red(at(bm, v, (float) (-r * Math.sin(a)), (float) (r * Math.cos(a) - 60))));
        assertEquals(0, Color.red(at(bm, v, (float) (r * Math.sin(a)), 20.2f)));
    }

    @Test
    public void colourShowsOnlyInsideItsBox() {
        DataSet d = frame(LINEAR, APERTURE / LINEAR, 100);
        ColorData c = new ColorData();
        c.left = 20; c.right = 30; c.top = 30; c.bottom = 60;
        c.data = new byte[11 * 31];
        java.util.Arrays.fill(c.data, (byte) 50);
        d.data.put("color_data", c);
        ColorPanel v = new ColorPanel(ctx);
        v.setRecord(new ListItem(d));
        Bitmap bm = draw(v, 400, 400);
        PointF o = v.getTransform().mapPoint(new PointF(0, 0));
        float s = v.getTransform().getScale();
        int red = 0;
        for (int y = 0; y < 400; y++)
            for (int x = 0; x < 400; x++) {
                int p = bm.getPixel(x, y);
                if (Color.red(p) == Color.green(p))
                    continue;
                red++;
                float line = ((x + 0.5f - o.x) * s / APERTURE + 0.5f) * 63, sample = (y + 0.5f - o.y) * s / 0.4f;
                assertTrue(line > 19.4f && line < 30.6f && sample > 29.9f && sample < 61f);
            }
        assertTrue(red > 1000);
        assertTrue(v.isColorEnabled());
        // compare: the B image alone on the left half
        v.setCompare(true);
        bm = draw(v, 400, 400);
        assertEquals(100, Color.red(bm.getPixel(100, 150)));
        assertTrue(Color.red(at(bm, v, -4, 18)) > 100 && Color.green(at(bm, v, -4, 18)) == 0);
    }

    @Test
    public void guideAndNeedleAreDrawnOverTheImage() {
        GainPanel v = new GainPanel(ctx);
        v.setRecord(new ListItem(frame(LINEAR, APERTURE / LINEAR, 0)));
        v.setGuideType(1);
        assertTrue(green(draw(v, 400, 400), 0) > 0 && green(draw(v, 400, 400), 300) == 0);
        v.setGuideMirrored(true);
        assertTrue(green(draw(v, 400, 400), 0) == 0 && green(draw(v, 400, 400), 300) > 0);
        Needle.Result n = new Needle.Result();
        n.start = new Vector3(5, 0, 10);
        n.end = new Vector3(5, 0, 30);
        v.setNeedle(n);
        v.setNeedleShown(true);
        int p = at(draw(v, 400, 400), v, 5, 20);
        assertTrue(Color.red(p) > 200 && Color.green(p) > 200 && Color.blue(p) < 50);
        assertEquals(1, USBiopsyView.mode);
    }

    /** Green guide pixels in the 100 px wide band from x0, top quarter. */
    static int green(Bitmap bm, int x0) {
        int n = 0;
        for (int y = 0; y < 100; y++)
            for (int x = x0; x < x0 + 100; x++)
                if (Color.green(bm.getPixel(x, y)) > 200 && Color.red(bm.getPixel(x, y)) < 50)
                    n++;
        return n;
    }

    @Test
    public void touchesPlaceMeasuresOrStepTheCine() {
        List<Integer> posted = new ArrayList<>();
        GainPanel v = new GainPanel(ctx);
        v.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                posted.add(msg.what);
            }
        });
        v.setRecord(new ListItem(frame(LINEAR, APERTURE / LINEAR, 0)));
        v.setRunState(0);
        draw(v, 400, 400);
        float step = 20f * ctx.getResources().getDisplayMetrics().density;
        touch(v, MotionEvent.ACTION_DOWN, 100, 100);
        touch(v, MotionEvent.ACTION_MOVE, 100 + 3.5f * step, 100);
        touch(v, MotionEvent.ACTION_MOVE, 100 - 2.5f * step, 100);
        touch(v, MotionEvent.ACTION_UP, 100 - 2.5f * step, 100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(8194, 8194, 8194, 8193, 8193, 8193, 8193, 8193), posted);
        // with a measure in hand the touches place it (mm on the B image) and step nothing
        posted.clear();
        DistanceMeasure m = new DistanceMeasure();
        v.addMeasure(m);
        touch(v, MotionEvent.ACTION_DOWN, 100, 100);
        touch(v, MotionEvent.ACTION_UP, 100, 100);
        touch(v, MotionEvent.ACTION_DOWN, 200, 100);
        touch(v, MotionEvent.ACTION_MOVE, 200, 200);
        touch(v, MotionEvent.ACTION_UP, 200, 200);
        draw(v, 400, 400);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Math.hypot(100, 100) * v.getTransform().getScale(), m.getValue(), 0.01);
        assertTrue(posted.isEmpty());
        // a touch on it selects it, and clearing removes it
        touch(v, MotionEvent.ACTION_DOWN, 201, 199);
        assertTrue(v.hasSelection());
        v.clearMeasures();
        assertTrue(v.measures.isEmpty());
    }

    static void touch(BaseView v, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }
}
