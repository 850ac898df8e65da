package app.probe;

/**
 * The UL-1HS over Wi-Fi. The project holds no UL-1HS model, only its USB table (Ul1hsModeTable), so this is
 * the UL-1H of its family (Ul1hDevice: its head, config and frame path) under the UL-1HS code.
 */
class Ul1hsDevice extends Ul1hDevice {
    Ul1hsDevice(String name) {
        super(name);
        model = "UL-1HS";
    }
}
