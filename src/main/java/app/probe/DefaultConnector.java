package app.probe;

import java.util.List;

/**
 * ScanManager's fallback connector, asked first: a route to a USB-attached probe, which ScanManager then
 * builds from DeviceFactory's secondary table. Until the USB path (UsbAccess's attached probe) is there it
 * finds none.
 */
class DefaultConnector implements ConnectionCallback {
    @Override
    public void clearIds() {
    }

    @Override
    public void onDisconnect() {
    }

    @Override
    public RouteInfo selectLink(List list, RouteInfo route, boolean started, boolean connected) {
        return RouteInfo.NONE;
    }
}
