package app.probe;

import java.util.List;

/**
 * Start and stop hooks, plus processing that returns a DeviceInfo.
 */
public interface ConnectionCallback {
    void start();

    void stop();

    DeviceInfo process(List list, DeviceInfo usbProbe, boolean firstFlag, boolean secondFlag);
}
