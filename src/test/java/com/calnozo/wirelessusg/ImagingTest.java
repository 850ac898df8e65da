package com.calnozo.wirelessusg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.data.BModeData;
import app.data.RawData;
import app.probe2.DeviceState;
import app.settings.ResourceIds;
import com.calnozo.wirelessusg.usview.AnglePanel;
import com.calnozo.wirelessusg.usview.ChartView;
import com.calnozo.wirelessusg.usview.ColorPanel;
import com.calnozo.wirelessusg.usview.GainPanel;
import probe.ProbeListener;
import standin.ProbeStandIn;
import standin.UsbStandIn;

/** Modes, presets, the image controls and TGC, each from MainActivity's views to the stand-in probe and back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagingTest {

    /** The brightest sample of the last frame: the stand-in makes it 2 * gain * 63 / 64. */
    static int peak() {
        int max = 0;
        for (byte b : ((BModeData) MainActivity.lastFrame.data.data.get("b_data")).data) {
            max = Math.max(max, b & 255);
        }
        return max;
    }

    /** What the stand-in probe was last sent in the colour packet's mode byte (0 colour, 1 power). */
    static int colorModeSent(MainScreen s) {
        try {
            java.lang.reflect.Field f = ProbeStandIn.class.getDeclaredField("colorMode");
            f.setAccessible(true);
            return f.getInt(s.standIn);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Where the last frame's first lines end: the stand-in's image ends 48 samples sooner a depth step. */
    static int imageEnd() {
        BModeData b = (BModeData) MainActivity.lastFrame.data.data.get("b_data");
        int end = 0;
        for (int i = 0; i < b.height; i++) {
            end = b.data[i] != 0 || b.data[8 * b.height + i] != 0 ? i + 1 : end;
        }
        return end;
    }

    static Bitmap draw(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    @Test
    public void modeButtonsAndTheModeMenuSwitchTheProbeAndTheView() throws Exception {
        try (MainScreen s = MainScreen.live()) {
            s.click(ResourceIds.bmModeButton);
            s.await("M sweep", () -> s.main.currentView instanceof AnglePanel
                    && MainActivity.lastFrame.data instanceof RawData && ((RawData) MainActivity.lastFrame.data).lineData != null);
            s.awaitFrames(3);
            s.click(ResourceIds.colorModeButton);
            s.await("colour view", () -> s.main.currentView instanceof ColorPanel && MainActivity.lastFrame.data.data.containsKey("color_data"));
            s.click(ResourceIds.pdiModeButton);
            s.await("power view", () -> s.main.currentView instanceof ColorPanel && MainActivity.lastFrame.data.data.containsKey("power_data"));
            // the probe's colour packet says colour or power after each switch (one that missed its tick was lost)
            for (int i = 0; i < 3; i++) {
                s.tap(ResourceIds.colorModeButton);
                s.await("colour sent", () -> colorModeSent(s) == 0);
                s.tap(ResourceIds.pdiModeButton);
                s.await("power sent", () -> colorModeSent(s) == 1);
            }
            s.click(ResourceIds.pwModeButton);
            s.await("PW view", () -> s.main.currentView instanceof ChartView);
            s.click(ResourceIds.modeMenuButton);
            MainScreen.popup().findViewById(ResourceIds.bModeItem).performClick();
            assertFalse(s.main.activePopup != null && s.main.activePopup.isShowing());
            s.await("B view", () -> s.main.currentView instanceof GainPanel);
            assertEquals(AppSettings.AppEvent.B, AppSettings.getMode());
        }
    }

    @Test
    public void presetListAppliesThePickedPreset() throws Exception {
        try (MainScreen s = MainScreen.live()) {
            TextView button = (TextView) s.view(ResourceIds.presetButton);
            assertEquals("Abdomen", button.getText().toString());
            s.await("abdomen gain", () -> peak() == 120 * 63 / 64);
            s.pickPreset(1);
            assertEquals("Obstetric", button.getText().toString());
            s.await("obstetric gain", () -> peak() == 100 * 63 / 64);
        }
    }

    @Test
    public void userPresetIsRenamedByALongPress() throws Exception {
        try (MainScreen s = MainScreen.live()) {
            s.tap(ResourceIds.presetButton);
            ListView list = MainScreen.popup().findViewById(ResourceIds.popupList);
            assertTrue(list.isShown());
            for (String name : new String[]{"Liver", ""}) {
                View row = list.getAdapter().getView(2, null, list);
                long t = SystemClock.uptimeMillis();
                row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
                s.idle(1000);
                row.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 5, 5, 0));
                View rename = MainScreen.popup();
                ((TextView) rename.findViewById(base.R.id.r2)).setText(name);
                View ok = rename.findViewById(base.R.id.s2);
                assertTrue(ok.isShown() && ok.isEnabled());
                ok.performClick();
                TextView shown = list.getAdapter().getView(2, null, list).findViewById(ResourceIds.recordText);
                // an empty name gives the preset its own name back
                assertEquals(name.isEmpty() ? "User 1" : name, shown.getText().toString());
            }
        }
    }

    @Test
    public void imageControlsChangeTheScan() throws Exception {
        try (MainScreen s = MainScreen.live()) {
            s.await("preset gain", () -> peak() == 120 * 63 / 64);
            s.click(ResourceIds.gainButton);
            s.await("gain 61", () -> peak() == 122 * 63 / 64);
            int zoom = AppSettings.getZoom();
            s.click(ResourceIds.zoomButton);
            assertEquals((zoom + 1) % 4, AppSettings.getZoom());
            int range = AppSettings.getDynamicRange();
            s.click(ResourceIds.dynamicRangeButton);
            assertEquals(range + 10 > 110 ? 40 : range + 10, AppSettings.getDynamicRange());
            boolean harmonic = AppSettings.isHarmonic();
            s.click(ResourceIds.harmonicButton);
            assertEquals(!harmonic, AppSettings.isHarmonic());
            int focus = AppSettings.getFocus();
            s.click(ResourceIds.focusButton);
            assertEquals((focus + 1) % 4, AppSettings.getFocus());
            // depth steps reach the probe, within its ZOOM curve's four steps
            int limit = 4;
            for (int i = 0; i < limit; i++) {
                s.tap(ResourceIds.depthUpButton);
            }
            assertEquals(limit - 1, AppSettings.getDepth());
            s.await("deepest step's image", () -> imageEnd() == 512 - 48 * (limit - 1));
            for (int i = 0; i < limit; i++) {
                s.tap(ResourceIds.depthDownButton);
            }
            assertEquals(0, AppSettings.getDepth());
            s.await("first step's image", () -> imageEnd() == 512);
        }
    }

    @Test
    public void vesselFlowButtonStartsAndStopsTheFlowInPw() throws Exception {
        try (MainScreen s = NeedleTest.sl6p()) {
            s.tap(ResourceIds.pwModeButton);
            s.await("PW view", () -> s.main.currentView instanceof ChartView);
            s.awaitFrames(3);
            TextView button = (TextView) s.view(ResourceIds.vesselFlowButton);
            // the SL-6P (a 7.5 MHz linear array, its default preset VesselFlow) shows the button
            assertEquals(View.VISIBLE, button.getVisibility());
            // the envelope draws green, as the biopsy guide does
            assertEquals(0, MeasureTest.guidePixels(s));
            s.tap(ResourceIds.vesselFlowButton);
            assertTrue(button.getText().toString().endsWith(": On"));
            assertEquals(6, AppSettings.getPrf());
            assertTrue(AppSettings.isHarmonic());
            s.awaitFrames(2);
            assertTrue("envelope drawn", MeasureTest.guidePixels(s) > 0);
            // the screen's tick (updateButtonStates, once a second) keeps it On
            s.await("Level: On", () -> button.getText().toString().equals("Level: On"));
            s.tap(ResourceIds.vesselFlowButton);
            assertTrue(button.getText().toString().endsWith(": Off"));
            assertEquals(3, AppSettings.getPrf());
            s.awaitFrames(2);
            assertEquals(0, MeasureTest.guidePixels(s));
            s.await("Level: Off", () -> button.getText().toString().equals("Level: Off"));
        }
    }

    @Test
    @Config(shadows = UsbStandIn.Manager.class)
    public void vesselFlowButtonOfAProbeWithFourPrfStepsStepsThePrf() throws Exception {
        try (MainScreen s = new MainScreen("", null)) {
            // the UL-1E (USB, 7.5 MHz, VesselFlow by default): 160 lines in every mode, four PW PRFs
            s.plugIn(() -> UsbStandIn.attach(s.main, 1204, 48129, "UL-1E A-1234", 160, 160));
            s.tap(ResourceIds.freezeButton);
            s.tap(ResourceIds.pwModeButton);
            s.await("PW view", () -> s.main.currentView instanceof ChartView);
            int prf = AppSettings.getPrf();
            s.tap(ResourceIds.vesselFlowButton);
            assertEquals(prf + 1, AppSettings.getPrf());
            assertTrue(((TextView) s.view(ResourceIds.vesselFlowButton)).getText().toString().endsWith(": Off"));
        }
    }

    @Test
    public void flipMirrorsTheShownImage() throws Exception {
        try (MainScreen s = MainScreen.live()) {
            s.click(ResourceIds.bmModeButton);
            s.await("M view", () -> s.main.currentView instanceof AnglePanel);
            s.click(ResourceIds.freezeButton);
            s.await("frozen view", () -> !s.main.currentView.isFrozen());
            s.tap(ResourceIds.flipButton);
            Bitmap after = draw(s.main.currentView);
            s.tap(ResourceIds.flipButton);
            Bitmap before = draw(s.main.currentView);
            // the B image over the M sweep (its top 45 %)
            int w = before.getWidth(), y = before.getHeight() * 45 / 100 / 3, mirrored = 0, same = 0;
            for (int x = w / 4; x < w * 3 / 4; x++) {
                mirrored += after.getPixel(x, y) == before.getPixel(w - 1 - x, y) ? 1 : 0;
                same += after.getPixel(x, y) == before.getPixel(x, y) ? 1 : 0;
            }
            assertTrue(mirrored + " of " + w / 2, mirrored > w / 2 * 9 / 10 && same < mirrored);
        }
    }

    /** The SH-2R (app.probe) holds no frequency or persistence; a probe2 probe's commands do. */
    @Test
    public void frequencyAndPersistenceReachAProbe2Probe() throws Exception {
        try (MainScreen s = new MainScreen("", new ProbeStandIn(160))) {
            LiveScanTest.join(s, "SX-1C 7");
            s.tap(ResourceIds.freezeButton);
            DeviceState state = (DeviceState) ProbeListener.getInstance(null).getScanMode();
            int frequency = state.controlBlock.getFrequency();
            s.tap(ResourceIds.frequencyButton);
            s.tap(ResourceIds.persistenceButton);
            assertEquals("the command block's frequency", frequency + 1, state.controlBlock.getFrequency());
            assertEquals("the USB request's persistence", 1, state.status.persistence);
        }
    }

    @Test
    public void tgcSlidersShowAndSetTheBands() throws Exception {
        try (MainScreen s = MainScreen.live()) {
            s.click(ResourceIds.tgcButton);
            View popup = MainScreen.popup();
            SeekBar third = popup.findViewById(ResourceIds.tgcSeek3);
            assertEquals(AppSettings.getTgc(2), third.getProgress());
            third.setProgress(40);
            assertEquals(40, AppSettings.getTgc(2));
            popup.findViewById(ResourceIds.tgcResetButton).performClick();
            for (int i = 0; i < 8; i++) {
                assertEquals(127, AppSettings.getTgc(i));
            }
            assertTrue(s.main.menuPopup.isShowing());
        }
    }
}
