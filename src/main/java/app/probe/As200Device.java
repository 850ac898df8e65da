package app.probe;

/**
 * The AS200 over Wi-Fi. The project holds no AS200 model nor another of its series, so this is the
 * plain single-head Wi-Fi model, the SH-2R (WifiProbe: its head, config and frame path), under the AS200 code.
 */
class As200Device extends WifiProbe {
    As200Device(String name) {
        super(name);
        model = "AS200";
    }
}
