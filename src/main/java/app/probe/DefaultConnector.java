package app.probe;

import java.util.List;

import app.usb.UsbAccess;

/**
 * ScanManager's fallback connector, asked first: a route to the USB probe UsbAccess has open, which
 * ScanManager then builds from DeviceFactory's secondary table. The probe's name is its USB product name
 * (e.g. "SH-2C A-1234", the model code before the space); a model not in the list, or no open probe, gives
 * NONE.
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
        UsbAccess usb = UsbAccess.findAccess(null);
        UsbAccess.UsbSession session = usb != null ? usb.getSession() : null;
        String name = session != null ? session.device.getProductName() : null;
        int cut = name != null ? name.indexOf(' ') : -1;
        if (cut <= 0 || list == null || !list.contains(name.substring(0, cut))) {
            return RouteInfo.NONE;
        }
        return RouteInfo.create(name, RouteInfo.Transport.USB.toString(), RouteInfo.NetType.USB.toString(), name.substring(0, cut));
    }
}
