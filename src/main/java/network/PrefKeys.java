package network;

/** Preference keys of the network settings. */
public class PrefKeys {
    /** The last host that answered a ping. */
    public static final String pingHost = "ping_host";
    /** The network settings saveNetworkConfig keeps. */
    public static final String address = "network_address";
    public static final String subnet = "network_subnet";
    public static final String gateway = "network_gateway";
    public static final String dns = "network_dns";
}
