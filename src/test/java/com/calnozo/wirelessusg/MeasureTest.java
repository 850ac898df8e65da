package com.calnozo.wirelessusg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.settings.ResourceIds;
import base.R;
import com.calnozo.wirelessusg.usview.BaseView;
import com.calnozo.wirelessusg.usview.ChartView;
import com.sonoptek.measurekit.CircumferenceMeasure;
import com.sonoptek.measurekit.DistanceMeasure;
import com.sonoptek.measurekit.EllipseMeasure;
import com.sonoptek.measurekit.HeartRateMeasure;
import com.sonoptek.measurekit.LineMeasure;
import com.sonoptek.measurekit.Measurement;
import com.sonoptek.measurekit.VelocityMeasure;

/** The measurement menus, the line button, the magnifier, the biopsy guide and the needle's calibration and body part, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeasureTest {

    @SuppressWarnings("unchecked")
    static List<Measurement> measures(BaseView view) throws Exception {
        java.lang.reflect.Field f = BaseView.class.getDeclaredField("measures");
        f.setAccessible(true);
        return (List<Measurement>) f.get(view);
    }

    static MainScreen frozen() throws Exception {
        MainScreen s = MainScreen.live();
        try {
            s.click(ResourceIds.freezeButton);
            s.await("frozen view", () -> !s.main.currentView.isFrozen());
            return s;
        } catch (Throwable e) {
            s.close();
            throw e;
        }
    }

    /** Opens the measure menu and taps one of its items; returns the measure it added. */
    static Measurement pick(MainScreen s, int item) throws Exception {
        s.click(ResourceIds.contextMenuButton);
        View menu = MainScreen.popup();
        menu.findViewById(item).performClick();
        assertNull("the menu closes", s.main.activePopup);
        List<Measurement> added = measures(s.main.currentView);
        return added.get(added.size() - 1);
    }

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test
    public void measureMenusAddTheirMeasures() throws Exception {
        try (MainScreen s = frozen()) {
            assertTrue(pick(s, ResourceIds.menu_ellipse) instanceof EllipseMeasure);
            Measurement d = pick(s, ResourceIds.menu_distance);
            assertTrue(d instanceof DistanceMeasure);
            BaseView view = s.main.currentView;
            view.layout(0, 0, 400, 400);
            touch(view, MotionEvent.ACTION_DOWN, 100, 100);
            touch(view, MotionEvent.ACTION_UP, 100, 100);
            touch(view, MotionEvent.ACTION_DOWN, 100, 300);
            touch(view, MotionEvent.ACTION_UP, 100, 300);
            assertTrue(d.isComplete() && d.getValue() > 0);
            s.click(ResourceIds.contextMenuButton);
            MainScreen.popup().findViewById(ResourceIds.menu_delete).performClick();
            assertTrue(measures(view).isEmpty());

            // an obstetric preset gives the obstetric menu: lengths are distances, circumferences ellipses
            AppSettings.getDeviceName();
            preset.PresetStore.getInstance(null).savePreset(AppSettings.getDeviceName(), "obstetric");
            assertTrue(pick(s, ResourceIds.menu_ob_bpd) instanceof DistanceMeasure);
            assertTrue(pick(s, ResourceIds.menu_ob_hc) instanceof CircumferenceMeasure);
        }
    }

    @Test
    public void dopplerMenuMeasuresTheSpectrum() throws Exception {
        try (MainScreen s = MainScreen.live()) {
            s.click(ResourceIds.pwModeButton);
            s.await("PW view", () -> s.main.currentView instanceof ChartView);
            s.awaitFrames(3);
            s.click(ResourceIds.freezeButton);
            s.await("frozen view", () -> !s.main.currentView.isFrozen());
            Measurement v = pick(s, ResourceIds.menu_doppler_velocity);
            assertTrue(v instanceof VelocityMeasure);
            // 400 x 400: the sweep is rows 160..400, 1.875 px a spectrum row, the zero line at 280
            BaseView view = s.main.currentView;
            view.layout(0, 0, 400, 400);
            ImagingTest.draw(view);
            touch(view, MotionEvent.ACTION_DOWN, 200, 280 - 40 * 1.875f);
            touch(view, MotionEvent.ACTION_UP, 200, 280 - 40 * 1.875f);
            // 40 rows of 1250 Hz / 128 at the SH-2R's 10 MHz: 40 * 9.77 Hz * 154000 cm/s / (2 * 10 MHz)
            assertEquals("V 3.01 cm/s", v.getText());
            assertTrue(pick(s, ResourceIds.menu_doppler_heart_rate) instanceof HeartRateMeasure);
        }
    }

    @Test
    public void lineButtonAddsALineThatStaysOnTheFrozenSpectrum() throws Exception {
        try (MainScreen s = MainScreen.live()) {
            s.click(ResourceIds.pwModeButton);
            s.await("PW view", () -> s.main.currentView instanceof ChartView);
            s.tap(ResourceIds.lineButton);
            List<Measurement> added = measures(s.main.currentView);
            Measurement line = added.get(added.size() - 1);
            assertTrue(line instanceof LineMeasure);
            BaseView view = s.main.currentView;
            touch(view, MotionEvent.ACTION_DOWN, 100, 100);
            touch(view, MotionEvent.ACTION_UP, 100, 100);
            touch(view, MotionEvent.ACTION_DOWN, 200, 100);
            touch(view, MotionEvent.ACTION_UP, 200, 100);
            s.click(ResourceIds.freezeButton);
            s.await("frozen view", () -> !s.main.currentView.isFrozen());
            assertTrue(measures(s.main.currentView).contains(line) && line.isComplete());
        }
    }

    @Test
    public void magnifierShowsWhileAPointIsDragged() throws Exception {
        try (MainScreen s = frozen()) {
            s.click(ResourceIds.settingsButton);
            View magnify = MainScreen.popup().findViewById(ResourceIds.magnifySwitch);
            assertTrue(magnify.isShown() && magnify.isEnabled());
            magnify.performClick();
            pick(s, ResourceIds.menu_distance);
            View lens = s.view(R.id.a4), view = s.main.currentView;
            touch(view, MotionEvent.ACTION_DOWN, 100, 100);
            touch(view, MotionEvent.ACTION_MOVE, 120, 140);
            s.idle(20);
            assertEquals(View.VISIBLE, lens.getVisibility());
            touch(view, MotionEvent.ACTION_UP, 120, 140);
            s.idle(20);
            assertEquals(View.GONE, lens.getVisibility());
        }
    }

    /** The guide's green pixels in the view as drawn now. */
    static int guidePixels(MainScreen s) {
        Bitmap b = ImagingTest.draw(s.main.currentView);
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                int p = b.getPixel(x, y);
                n += Color.green(p) > 160 && Color.red(p) < 96 && Color.blue(p) < 96 ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void biopsyGuideChoicesDrawOnTheLiveImage() throws Exception {
        try (MainScreen s = MainScreen.live()) {
            assertEquals(0, guidePixels(s));
            s.tap(ResourceIds.guideButton);
            MainScreen.popup().findViewById(ResourceIds.guideSingle).performClick();
            assertTrue(guidePixels(s) > 0);
            s.tap(ResourceIds.guideButton);
            MainScreen.popup().findViewById(ResourceIds.guideMirror).performClick();
            assertTrue(s.main.currentView.isGuideMirrored());
            s.tap(ResourceIds.guideButton);
            MainScreen.popup().findViewById(ResourceIds.guideOff).performClick();
            assertEquals(0, guidePixels(s));
        }
    }

    @Test
    public void needleCalibratesAndTakesItsBodyPart() throws Exception {
        try (MainScreen s = frozen()) {
            s.click(ResourceIds.calibrateButton);
            Dialog done = ShadowDialog.getLatestDialog();
            assertTrue(done.isShowing());
            s.awaitFrames(2);
            assertTrue("calibrating starts the scan", s.main.frozen);

            s.click(ResourceIds.bodyPartButton);
            ListView parts = MainScreen.popup().findViewById(ResourceIds.popupList);
            shadowOf(parts).performItemClick(2);
            assertEquals("Nerve biopsy", ((TextView) s.view(R.id.R4)).getText().toString());
        }
    }
}
