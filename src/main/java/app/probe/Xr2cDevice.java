package app.probe;

/**
 * The XR-2C over Wi-Fi. The project holds no XR model, so this is the plain single-head Wi-Fi model, the
 * SH-2R (WifiProbe: its head, config and frame path), under the XR-2C code.
 */
class Xr2cDevice extends WifiProbe {
    Xr2cDevice(String name) {
        super(name);
        model = "XR-2C";
    }
}
