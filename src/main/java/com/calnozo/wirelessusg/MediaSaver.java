package com.calnozo.wirelessusg;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Puts saved pictures and videos where the gallery finds them: the shared Pictures and Movies folders,
 * through MediaStore from Android 10 on, as files (then scanned) before that.
 */
public class MediaSaver {

    /** Saves the bitmap as a JPEG named name in Pictures. Returns false when it could not be written. */
    public static boolean saveImage(Context context, Bitmap bitmap, String name) {
        try (OutputStream out = open(context, Environment.DIRECTORY_PICTURES, name, "image/jpeg")) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** The report picture: saved like saveImage. */
    public static boolean save(Context context, Bitmap bitmap, String name) {
        return saveImage(context, bitmap, name);
    }

    /** Copies the video file at path into Movies under name. Returns false when it could not be copied. */
    public static boolean save(Context context, String path, String name) {
        try (InputStream in = new FileInputStream(path);
             OutputStream out = open(context, Environment.DIRECTORY_MOVIES, name, "video/mp4")) {
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static OutputStream open(Context context, String folder, String name, String mimeType) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
            Uri collection = folder.equals(Environment.DIRECTORY_MOVIES)
                    ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            Uri uri = context.getContentResolver().insert(collection, values);
            if (uri == null)
                throw new IOException("MediaStore refused " + name);
            return context.getContentResolver().openOutputStream(uri);
        }
        File dir = Environment.getExternalStoragePublicDirectory(folder);
        dir.mkdirs();
        final File file = new File(dir, name);
        return new FileOutputStream(file) {
            @Override
            public void close() throws IOException {
                super.close();
                MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, new String[]{mimeType}, null);
            }
        };
    }
}
