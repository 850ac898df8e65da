package app.probe2;

/**
 * What a ScanMode reports to. As ScanMode.connection it is the auxiliary link that follows the main
 * link's output (setEnabled); as DeviceState.listener it hears the state the probe reports.
 * Kept minimal here: the link side (ProbeConnection, the socket links) is filled in with the links.
 */
public interface ProbeListener {
    default void setEnabled(boolean enabled) {
    }

    default void onEnabledChanged(boolean enabled) {
    }

    default void onFrameCountChanged(int frameCount) {
    }

    default void onModeChanged(int mode) {
    }
}
