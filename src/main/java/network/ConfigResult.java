package network;

/** The answer to a network settings save: code 0 is a failure; otherwise the address and a detail. */
public class ConfigResult {
    public int code;
    public String address;
    public String detail;
}
