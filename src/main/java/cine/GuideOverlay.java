package cine;

/** The guide drawn over the cine while it plays; the play timer stops it at the end of the loop. */
public class GuideOverlay {
    private static GuideOverlay instance;
    private boolean running;

    public static synchronized GuideOverlay getInstance() {
        if (instance == null) {
            instance = new GuideOverlay();
        }
        return instance;
    }

    public synchronized void setRunning(boolean running) {
        this.running = running;
    }
}
