package com.calnozo.wirelessusg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import app.settings.ResourceIds;
import app.settings.ResourceValues;
import base.R;

/** The start in both layouts, the settings popup, reference images, privacy and the back key. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {

    @Test
    public void startsInPortraitOnAPhone() throws Exception {
        try (MainScreen s = new MainScreen("", null)) {
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, s.main.getRequestedOrientation());
            assertNotNull(s.main.currentView);
        }
    }

    /** A user who allowed approximate location only is asked for the precise one alone. */
    @Test
    public void startWithApproximateLocationOnlyAsksForThePreciseOne() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        try (MainScreen s = new MainScreen("", null)) {
            assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    shadowOf(s.main).getLastRequestedPermission().requestedPermissions);
        }
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void startsInLandscapeOnALargeScreen() throws Exception {
        try (MainScreen s = new MainScreen("", null)) {
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, s.main.getRequestedOrientation());
            assertNotNull(s.main.currentView);
        }
    }

    @Test
    @Config(qualifiers = "w400dp-h720dp")
    public void patientLinesAndTopBarReadOnAPhone() throws Exception {
        try (MainScreen s = MainScreen.live()) {
            s.click(ResourceIds.settingsButton);
            View info = MainScreen.popup().findViewById(ResourceIds.infoSwitch);
            assertTrue(info.isShown() && info.isEnabled());
            info.performClick();
            StudyTest.enterPatient(s, "Doe^Jane", "P-17");
            s.idle(50);
            // the name line over the black image: light text
            View root = s.main.getWindow().getDecorView(), name = s.view(R.id.m5);
            Bitmap screen = ImagingTest.draw(root);
            int[] at = new int[2];
            name.getLocationInWindow(at);
            int light = 0;
            for (int y = at[1]; y < at[1] + name.getHeight(); y++) {
                for (int x = at[0]; x < at[0] + name.getWidth(); x++) {
                    light += Color.luminance(screen.getPixel(x, y)) > 0.6f ? 1 : 0;
                }
            }
            assertTrue(light + " light pixels", light > 20);
            // the version apart from the probe's name, the preset's name on one line
            View version = s.view(R.id.A7), probe = s.view(R.id.C7);
            assertTrue(version.getRight() < probe.getLeft());
            assertEquals(1, ((TextView) s.view(ResourceIds.presetButton)).getLineCount());
        }
    }

    @Test
    public void settingsPopupSwitchesAndItsUnlockedChannelWheel() throws Exception {
        try (MainScreen s = MainScreen.live()) {
            s.click(ResourceIds.settingsButton);
            View settings = MainScreen.popup();
            ((Switch) settings.findViewById(ResourceIds.infoSwitch)).setChecked(true);
            assertEquals(View.VISIBLE, s.view(R.id.x5).getVisibility());
            View channels = settings.findViewById(ResourceIds.channelLayout);
            assertEquals(View.GONE, channels.getVisibility());

            settings.findViewById(ResourceIds.unlockButton).performClick();
            View unlock = MainScreen.popup();
            ((EditText) unlock.findViewById(ResourceIds.unlockPassword)).setText("1234");
            unlock.findViewById(ResourceIds.unlockOk).performClick();
            assertEquals(s.main.getString(ResourceValues.passwordError), ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, channels.getVisibility());
            ((EditText) unlock.findViewById(ResourceIds.unlockPassword)).setText("123456");
            unlock.findViewById(ResourceIds.unlockOk).performClick();
            assertEquals(View.VISIBLE, channels.getVisibility());

            // turn the wheel two entries on, and apply
            int channel = AppSettings.getWifiChannel();
            View wheel = settings.findViewById(ResourceIds.channelLoop);
            float row = 2 * 18 * wheel.getResources().getDisplayMetrics().scaledDensity;
            long t = SystemClock.uptimeMillis();
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 300, 0));
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 300 - 2 * row, 0));
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 300 - 2 * row, 0));
            settings.findViewById(ResourceIds.settingsApply).performClick();
            assertEquals(s.main.getString(ResourceValues.channelChanged), ShadowToast.getTextOfLatestToast());
            assertEquals(channel + 2, AppSettings.getWifiChannel());
        }
    }

    @Test
    public void referenceImagesOfThePickedPresetGoOverTheImage() throws Exception {
        try (MainScreen s = MainScreen.live()) {
            s.click(ResourceIds.settingsButton);
            ((Switch) MainScreen.popup().findViewById(ResourceIds.overlaySwitch)).setChecked(true);
            s.click(ResourceIds.presetButton);
            ListView list = MainScreen.popup().findViewById(ResourceIds.popupList);
            View row = list.getAdapter().getView(1, null, list);
            long t = SystemClock.uptimeMillis();
            row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
            RecyclerView grid = MainScreen.popup().findViewById(ResourceIds.image_list);
            grid.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 400, 400);
            grid.getChildAt(0).performClick();
            ImageView overlay = (ImageView) s.view(R.id.P3);
            assertEquals(View.VISIBLE, overlay.getVisibility());
            assertNotNull(((BitmapDrawable) overlay.getDrawable()).getBitmap());
        }
    }

    @Test
    public void privacyLinkAndReportButtonOpenTheirScreens() throws Exception {
        try (MainScreen s = new MainScreen("", null)) {
            s.click(R.id.reportButton);
            assertEquals(ReportActivity.class.getName(), shadowOf(s.main).getNextStartedActivity().getComponent().getClassName());
            s.click(ResourceIds.privacyButton);
            MainScreen.popup().findViewById(ResourceIds.privacy_link).performClick();
            Intent started = shadowOf(s.main).getNextStartedActivity();
            assertEquals(PrivacyActivity.class.getName(), started.getComponent().getClassName());
            assertEquals("Privacy", started.getStringExtra("USER_PRIVACY"));
        }
    }

    @Test
    public void frozenTimeoutDisconnectsTheProbe() throws Exception {
        try (MainScreen s = MainScreen.live()) {
            s.tap(ResourceIds.freezeButton);
            s.await("frozen view", () -> !s.main.currentView.isFrozen());
            assertTrue("15 minutes count while frozen", s.main.countdownThread.isAlive());
            s.main.messageHandler.sendEmptyMessage(10007);   // what the countdown posts at its end
            s.await("disconnected", () -> !s.main.connected && ((TextView) s.view(R.id.C7)).getText().length() == 0);
            assertFalse(AppSettings.isProbeConnected());
            int heard = s.standIn.accepted();
            Thread.sleep(500);
            assertEquals("the link is closed", heard, s.standIn.accepted());
        }
    }

    @Test
    public void backKeyKeepsTheAppRunningBehind() throws Exception {
        try (MainScreen s = new MainScreen("", null)) {
            assertTrue(s.main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            assertTrue(shadowOf(s.main).isTaskMovedToBack());
            assertFalse(s.main.isFinishing());
        }
    }
}
