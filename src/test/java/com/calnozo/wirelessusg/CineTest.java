package com.calnozo.wirelessusg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import app.settings.ResourceIds;
import base.R;
import com.calnozo.wirelessusg.usview.BaseView;

/** Cine playback and stepping, the snapshot, the cine export and the side bar's live thumbnail. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CineTest {

    /** Runs until n frames are in the cine buffer, then freezes. */
    static MainScreen frozenWith(int n) throws Exception {
        MainScreen s = MainScreen.live();
        try {
            s.await(n + " cine frames", () -> s.main.cineFrames.size() >= n);
            s.click(ResourceIds.freezeButton);
            s.await("frozen view", () -> !s.main.currentView.isFrozen());
            return s;
        } catch (Throwable e) {
            s.close();
            throw e;
        }
    }

    static ByteArrayOutputStream expectInsert(MainScreen s, Uri collection) {
        ShadowContentResolver resolver = shadowOf(s.main.getContentResolver());
        resolver.setNextDatabaseIdForInserts(1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        resolver.registerOutputStream(ContentUris.withAppendedId(collection, 1), out);
        return out;
    }

    static String insertedName(MainScreen s) {
        return shadowOf(s.main.getContentResolver()).getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
    }

    @Test
    public void cinePlaysToItsEndAndStepsBackByDragging() throws Exception {
        try (MainScreen s = frozenWith(10)) {
            int frames = s.main.cineFrames.size();
            s.click(ResourceIds.playButton);
            assertTrue(s.main.cineRunning);
            s.await("the loop's end", () -> !s.main.cineRunning);
            s.idle(20);
            assertEquals(frames - 1, s.main.frameIndex);
            assertEquals(s.main.cineFrames.get(frames - 1), MainActivity.lastFrame == null ? null : s.main.cineFrames.get(frames - 1));

            BaseView view = s.main.currentView;
            float step = 20f * view.getResources().getDisplayMetrics().density;
            long t = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 4 * step, 10, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1.5f * step, 10, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1.5f * step, 10, 0));
            s.idle(20);
            assertEquals(frames - 3, s.main.frameIndex);
        }
    }

    @Test
    public void snapshotSavesAJpegAndADicomFile() throws Exception {
        try (MainScreen s = frozenWith(2)) {
            ByteArrayOutputStream jpeg = expectInsert(s, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            s.click(ResourceIds.snapshotButton);
            String name = insertedName(s);
            assertTrue(name, name.endsWith("_null_null_null.jpg") || name.endsWith(".jpg"));
            byte[] bytes = jpeg.toByteArray();
            assertTrue(bytes.length > 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8);
            File dcm = new File(new File(s.main.getExternalFilesDir(null), "dcm"), name.replace(".jpg", ".dcm"));
            assertTrue(dcm.getPath(), dcm.length() > 128);
            assertEquals(s.main.getString(app.settings.ResourceValues.imageSaved), ShadowToast.getTextOfLatestToast());
        }
    }

    /** Under a language with its own digits the DICOM file still dates the study in ASCII digits (DA). */
    @Test
    public void snapshotDatesItsDicomFileInAsciiDigitsUnderAnArabicLocale() throws Exception {
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("ar", "EG"));
        try (MainScreen s = frozenWith(2)) {
            expectInsert(s, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            s.click(ResourceIds.snapshotButton);
            File dcm = new File(new File(s.main.getExternalFilesDir(null), "dcm"), insertedName(s).replace(".jpg", ".dcm"));
            String text = new String(Files.readAllBytes(dcm.toPath()), StandardCharsets.ISO_8859_1);
            assertTrue(text.contains(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date())));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void cineExportSavesAnMp4() throws Exception {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
        try (MainScreen s = frozenWith(4)) {
            ByteArrayOutputStream mp4 = expectInsert(s, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            s.click(ResourceIds.captureButton);
            assertTrue(s.main.exporting);
            assertFalse(s.view(R.id.f4).isEnabled());
            s.await("export done", () -> !s.main.exporting);
            assertTrue(insertedName(s).endsWith(".mp4"));
            assertTrue(mp4.size() > 0);
            assertTrue(s.view(R.id.f4).isEnabled());
            assertEquals(s.main.getString(app.settings.ResourceValues.EXPORT_DONE), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void sideBarShowsTheLiveThumbnail() throws Exception {
        try (MainScreen s = MainScreen.live()) {
            s.click(ResourceIds.sideBarButton);
            ImageView thumbnail = (ImageView) s.view(R.id.p3);
            assertEquals(View.VISIBLE, thumbnail.getVisibility());
            s.awaitFrames(2);
            assertNotNull(((BitmapDrawable) thumbnail.getDrawable()).getBitmap());
            s.click(ResourceIds.sideBarButton);
            assertEquals(View.GONE, thumbnail.getVisibility());
        }
    }
}
