package app.probe;

/**
 * The SL-6C over Wi-Fi. The project holds no SL-6C model, only the SL-6C's USB table (Sl6cDevice), so this is
 * the SL-6H of its family (Sl6hDevice: its head, config and frame path) under the SL-6C code.
 */
class Sl6cWifiDevice extends Sl6hDevice {
    Sl6cWifiDevice(String name) {
        super(name);
        model = "SL-6C";
    }
}
