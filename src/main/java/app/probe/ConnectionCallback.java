package app.probe;

import java.util.List;

/**
 * A connector ScanManager polls for a route: selectLink gives the route to a probe whose model code is in
 * the list (or NONE), clearIds forgets the probe it learned, onDisconnect stops listening until the next
 * poll.
 */
public interface ConnectionCallback {
    void clearIds();

    void onDisconnect();

    RouteInfo selectLink(List list, RouteInfo usbProbe, boolean firstFlag, boolean secondFlag);
}
