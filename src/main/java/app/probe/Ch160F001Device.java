package app.probe;

/**
 * The 64CH160V3F001 over USB. The project holds no model of it nor of its series, so this is the plain
 * single-head USB model, the SH-1C (WhpDevice: its head, config, frame path and USB table), under the
 * 64CH160V3F001 code.
 */
class Ch160F001Device extends WhpDevice {
    Ch160F001Device(String name) {
        super(name);
        model = "64CH160V3F001";
    }
}
