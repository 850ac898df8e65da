package app.probe;

/**
 * The E8500 over Wi-Fi. The project holds no E8500 model, so this is the one model of its E series, the
 * EX-32 (WifiProbeDevice7: its head, config and frame path), under the E8500 code.
 */
class E8500Device extends WifiProbeDevice7 {
    E8500Device(String name) {
        super(name);
        model = "E8500";
    }
}
