package app.probe;

/**
 * The XR-8C over Wi-Fi. The project holds no XR model, so this is the plain single-head Wi-Fi model, the
 * SH-2R (WifiProbe: its head, config and frame path), under the XR-8C code.
 */
class Xr8cDevice extends WifiProbe {
    Xr8cDevice(String name) {
        super(name);
        model = "XR-8C";
    }
}
