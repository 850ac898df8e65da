package display;

import android.app.Activity;

/** The activity the scan is shown in while the probe bus is up. */
public class DisplayController {
    private static DisplayController instance;
    private Activity activity;
    private boolean active;

    public static synchronized DisplayController getInstance() {
        if (instance == null) {
            instance = new DisplayController();
        }
        return instance;
    }

    public synchronized void attach(Activity activity) {
        this.activity = activity;
    }

    public synchronized void setActive(boolean active) {
        this.active = active;
    }
}
