package network;

/** Preference keys of the network settings. */
public class PrefKeys {
    /** The last host that answered a ping. */
    public static final String pingHost = "ping_host";
}
