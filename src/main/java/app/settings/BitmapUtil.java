package app.settings;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/** Pictures of views, and the magnifier's crop and enlargement. */
public class BitmapUtil {

    /** What the view shows now, drawn into a new bitmap of its size. */
    public static Bitmap capture(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static Bitmap captureView(View view) {
        return capture(view);
    }

    public static Bitmap toBitmap(View view) {
        return capture(view);
    }

    /** A square a quarter of the bitmap's shorter side wide, centred on (x, y) and kept inside the bitmap. */
    public static Bitmap cropAround(Bitmap bitmap, float x, float y) {
        int size = Math.max(1, Math.min(bitmap.getWidth(), bitmap.getHeight()) / 4);
        int left = Math.max(0, Math.min(bitmap.getWidth() - size, (int) x - size / 2));
        int top = Math.max(0, Math.min(bitmap.getHeight() - size, (int) y - size / 2));
        return Bitmap.createBitmap(bitmap, left, top, size, size);
    }

    /** The bitmap at twice its size. */
    public static Bitmap enlarge(Bitmap bitmap) {
        return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 2, bitmap.getHeight() * 2, true);
    }
}
