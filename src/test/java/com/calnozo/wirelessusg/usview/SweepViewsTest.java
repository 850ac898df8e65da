package com.calnozo.wirelessusg.usview;

import static com.calnozo.wirelessusg.usview.ScanViewsTest.draw;
import static com.calnozo.wirelessusg.usview.ScanViewsTest.frame;
import static com.calnozo.wirelessusg.usview.ScanViewsTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;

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
import app.data.PwData;
import app.data.RawData;
import common.ListItem;

/** The sweeps (PW spectrum, M line), the single view's scan-mode messages and the dual layout. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SweepViewsTest {
    final Context ctx = RuntimeEnvironment.getApplication();

    static ListItem pw(int lines, int brightLine) {
        DataSet d = new DataSet();
        PwData pw = new PwData();
        pw.scale = 1f;
        d.data.put("pw_data", pw);
        ListItem rec = new ListItem(d);
        rec.pwTrace = new byte[lines * 128];
        rec.pwTrace[brightLine * 128 + 10] = (byte) 255;   // velocity bin 10, above the zero line
        return rec;
    }

    /** The x of the first white pixel in row y, or -1. */
    static int brightX(Bitmap bm, int y) {
        for (int x = 0; x < bm.getWidth(); x++)
            if (Color.red(bm.getPixel(x, y)) > 200 && Color.blue(bm.getPixel(x, y)) > 200)
                return x;
        return -1;
    }

    @Test
    public void pwSpectrumScrollsOverItsBaseline() {
        ChartView v = new ChartView(ctx);
        // 400 x 300: the sweep is rows 120..300, 1.40625 px a spectrum row; bin 10 shows on row 53, the zero line at 64
        int y = (int) (120 + 53.5f * 1.40625f);
        v.setRecord(pw(10, 9));
        assertEquals(398, brightX(draw(v, 400, 300), y));
        v.setRecord(pw(15, 9));   // five newer lines: it moves left by five lines
        assertEquals(388, brightX(draw(v, 400, 300), y));
        v.setSweepSpeed(3);       // zero line to row 96: everything 32 rows down
        assertEquals(388, brightX(draw(v, 400, 300), (int) (120 + 85.5f * 1.40625f)));
        assertEquals(-1, brightX(draw(v, 400, 300), y));
    }

    @Test
    public void dualPwShowsEachGateOnItsSide() {
        FocusPanel v = new FocusPanel(ctx);
        ListItem gate1 = pw(10, 9);
        ((PwData) gate1.data.data.get("pw_data")).index = 1;
        v.setRecord(gate1);
        // 800 x 300: two 400 px sweeps; bin 10 of the newest line at the right end of the right one
        assertEquals(798, brightX(draw(v, 800, 300), (int) (120 + 53.5f * 1.40625f)));
        v.setRecord(pw(10, 9));
        assertEquals(398, brightX(draw(v, 800, 300), (int) (120 + 53.5f * 1.40625f)));
    }

    @Test
    public void mLineSweepsFrameByFrame() {
        AnglePanel v = new AnglePanel(ctx);
        RawData first = new RawData();
        first.data.putAll(frame(60f, 1f, 0).data);
        first.line = 32;
        ((BModeData) first.data.get("b_data")).data[32 * 100 + 50] = (byte) 255;
        RawData next = new RawData();
        next.data.putAll(frame(60f, 1f, 0).data);
        next.line = 32;
        // 400 x 400: the sweep is rows 180..400, 2.2 px a sample
        int y = (int) (180 + 50.5f * 2.2f);
        v.setRecord(new ListItem(first));
        assertEquals(398, brightX(draw(v, 400, 400), y));
        v.setRecord(new ListItem(next));
        assertEquals(396, brightX(draw(v, 400, 400), y));
        v.setRunState(1);          // a new scan starts an empty sweep
        v.setRecord(new ListItem(next));
        assertEquals(-1, brightX(draw(v, 400, 400), y));
    }

    @Test
    public void singleViewPicksItsInnerViewAndPostsScanModes() {
        List<Integer> posted = new ArrayList<>();
        InfoPanel v = new InfoPanel(ctx);
        v.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                posted.add(msg.what);
                v.setScanMode(msg.what == 8196 ? 1 : 0);
            }
        });
        v.setRecord(new ListItem(frame(60f, 1f, 0)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(v.getInnerView() instanceof GainPanel && v.isScanning());
        v.setRecord(pw(4, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(v.getInnerView() instanceof ChartView && v.isPwMode());
        v.setRecord(pw(5, 0));
        v.setRecord(new ListItem(frame(60f, 1f, 0)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(8196, 8197), posted);
    }

    @Test
    public void dualViewFeedsTheActiveSide() {
        DualProbeView v = new DualProbeView(ctx);
        DataSet a = frame(60f, 1f, 120);
        ColorData c = new ColorData();
        c.dual = true;
        c.data = new byte[0];
        a.data.put("color_data", c);
        v.setRecord(new ListItem(a));
        Bitmap bm = draw(v, 400, 200);
        assertEquals(120, Color.red(bm.getPixel(100, 50)));
        assertEquals(0, Color.red(bm.getPixel(300, 50)));
        touch(v, MotionEvent.ACTION_DOWN, 300, 100);
        touch(v, MotionEvent.ACTION_UP, 300, 100);
        v.setRecord(new ListItem(frame(60f, 1f, 60)));
        bm = draw(v, 400, 200);
        assertEquals(120, Color.red(bm.getPixel(100, 50)));
        assertEquals(60, Color.red(bm.getPixel(300, 50)));
        // compare: each frame on both sides
        v.setCompare(true);
        v.setRecord(new ListItem(a));
        assertEquals(120, Color.red(draw(v, 400, 200).getPixel(300, 50)));
    }
}
