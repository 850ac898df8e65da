package com.calnozo.wirelessusg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.data.BModeData;
import app.probe.BeamSteering;
import app.probe.Setting;
import app.settings.ResourceIds;
import base.R;
import com.calnozo.wirelessusg.usview.USBiopsyView;
import com.sonoptek.magneticpositiondemo.jni.Needle;
import common.ListItem;
import standin.ProbeStandIn;

/** The magnetic needle of an SL-6P through MainActivity: connect, calibration, the needle drawn, biopsy enhance. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NeedleTest {

    static MainScreen sl6p() throws Exception {
        MainScreen s = new MainScreen("SL-6P A-1234", new ProbeStandIn("SL-6P A-1234"));
        try {
            s.await("connected", () -> s.main.connected);
            s.click(ResourceIds.freezeButton);
            s.awaitFrames(3);
            return s;
        } catch (Throwable e) {
            s.close();
            throw e;
        }
    }

    @Test
    public void needleProbeConnectsAndItsNeedleIsDrawnFromItsSamples() throws Exception {
        try (MainScreen s = sl6p()) {
            assertEquals("SL-6P A-1234", ((TextView) s.view(R.id.C7)).getText().toString());
            assertTrue("magnetic read on", Needle.z);
            java.lang.reflect.Field calibration = Needle.class.getDeclaredField("calibration");
            calibration.setAccessible(true);
            s.await("calibration", () -> {
                try {
                    return calibration.get(null) != null;
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            });
            assertArrayEquals(new byte[] {1, 0, 0, 0, 4}, java.util.Arrays.copyOf((byte[]) calibration.get(null), 5));

            s.click(ResourceIds.settingsButton);
            ((Switch) MainScreen.popup().findViewById(ResourceIds.needleSwitch)).setChecked(true);
            s.await("needle", () -> USBiopsyView.mode == 1);
            s.click(ResourceIds.guideButton);
            MainScreen.popup().findViewById(ResourceIds.needleToggle).performClick();
            Bitmap b = ImagingTest.draw(s.main.currentView);
            // the needle runs from (-15, 5) mm to (0, 35) mm: its middle is drawn in the needle's yellow
            PointF middle = s.main.currentView.getTransform().mapPoint(new PointF(-7.5f, 20f));
            int yellow = 0;
            for (int dx = -2; dx <= 2; dx++) {
                for (int dy = -2; dy <= 2; dy++) {
                    yellow += b.getPixel((int) middle.x + dx, (int) middle.y + dy) == 0xffffff00 ? 1 : 0;
                }
            }
            assertTrue(yellow > 0);
        }
    }

    @Test
    public void biopsyEnhanceButtonSteersTheProbe() throws Exception {
        try (MainScreen s = sl6p()) {
            java.lang.reflect.Field session = MainActivity.class.getDeclaredField("activeProbeInfo");
            session.setAccessible(true);
            BeamSteering beam = (BeamSteering) ((app.probe.Channel) session.get(s.main)).getSetting(Setting.ImageFeature.BIOPSY_ENHANCE.toString());
            s.click(ResourceIds.biopsyEnhanceButton);
            assertTrue(beam.isInverted());
            assertTrue(((TextView) s.view(ResourceIds.biopsyEnhanceButton)).getText().toString().endsWith("On"));
            // 20 degrees steers to -24 (index 8): the probe sends that steering back on every frame
            s.await("biopsy steering", () -> {
                List<ListItem> f = new java.util.ArrayList<ListItem>(s.main.cineFrames);
                int n = f.size();
                for (int i = Math.max(0, n - 3); i < n; i++) {
                    if (((BModeData) f.get(i).data.data.get("b_data")).steerDegree != -24f) {
                        return false;
                    }
                }
                return n >= 3;
            });
            s.click(ResourceIds.biopsyEnhanceButton);
            assertFalse(beam.isInverted());
        }
    }
}
