package app.probe;

/**
 * A route to a probe that a connector found: the probe's name as it announces it (e.g. "SH-2R A-1234"; the
 * model code before the space), how it was learned (Transport), the Wi-Fi mode (NetType) and, when the
 * beacon gave one, its MAC. NONE is no route.
 */
public class RouteInfo {
    public static final RouteInfo NONE = new RouteInfo("", "", "", "", "");

    public enum Transport {
        UDP("udp"), SSID("ssid"), USB("usb");

        private final String label;

        Transport(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public enum NetType {
        WIFI_AP("wifi_ap"), WIFI_DIRECT("wifi_direct"), USB("usb");

        private final String label;

        NetType(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    final String name;
    final String transport;
    final String netType;
    final String code;
    final String mac;

    RouteInfo(String name, String transport, String netType, String code, String mac) {
        this.name = name;
        this.transport = transport;
        this.netType = netType;
        this.code = code;
        this.mac = mac;
    }

    public static RouteInfo create(String name, String transport, String netType, String code) {
        return new RouteInfo(name, transport, netType, code, "");
    }

    public static RouteInfo createWithMac(String name, String transport, String netType, String code, String mac) {
        return new RouteInfo(name, transport, netType, code, mac);
    }

    /**
     * The probe's full name, which DeviceFactory matches by its model code.
     */
    public String getModelName() {
        return name;
    }

    /**
     * The model code, the name's part before the space.
     */
    public String getAlias() {
        return code;
    }
}
