package app.probe;

/**
 * The E8200 over Wi-Fi. The project holds no E8200 model, so this is the one model of its E series, the
 * EX-32 (WifiProbeDevice7: its head, config and frame path), under the E8200 code.
 */
class E8200Device extends WifiProbeDevice7 {
    E8200Device(String name) {
        super(name);
        model = "E8200";
    }
}
