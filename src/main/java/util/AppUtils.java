package util;

import android.content.Context;

/** Keeps the application context that MainActivity hands over when it is created. */
public class AppUtils {

    private static Context context;

    public static void init(Context c) {
        context = c.getApplicationContext();
    }
}
