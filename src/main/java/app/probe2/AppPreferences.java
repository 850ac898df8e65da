package app.probe2;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings over one SharedPreferences file. getInstance(context) makes the instance
 * on its first call; later calls may pass null and get the same instance.
 */
public class AppPreferences {
    private static AppPreferences instance;
    private final Context appContext;
    private final SharedPreferences prefs;

    private AppPreferences(Context context) {
        appContext = context;
        prefs = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
    }

    /** A context of another application (a new test run) makes a new instance over its files. */
    public static synchronized AppPreferences getInstance(Context context) {
        if (context != null && (instance == null || instance.appContext != context.getApplicationContext())) {
            instance = new AppPreferences(context.getApplicationContext());
        }
        return instance;
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }
}
