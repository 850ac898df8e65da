package app.probe;

/**
 * The XR-1C over Wi-Fi. The project holds no XR model, so this is the plain single-head Wi-Fi model, the
 * SH-2R (WifiProbe: its head, config and frame path), under the XR-1C code.
 */
class Xr1cDevice extends WifiProbe {
    Xr1cDevice(String name) {
        super(name);
        model = "XR-1C";
    }
}
