package app.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * DeviceFactory's two tables: each code gives its model class, whose model is that code.
 */
public class DeviceFactoryTest {
    @Test
    public void everyCodeOfBothTablesGivesItsModel() {
        // code, class of the primary (Wi-Fi) table, class of the secondary (USB) table; null: not in that table
        Object[][] codes = {
            {"AS200", As200Device.class, null}, {"EX-32", WifiProbeDevice7.class, null},
            {"SX-1CTS", Sx1ctsDevice.class, null}, {"SL-6C", Sl6cWifiDevice.class, Sl6cV2Device.class},
            {"SS-6C", Ss6cWifiDevice.class, null}, {"SL-7C", WhpDevice2.class, Sl7cProbe.class},
            {"SX-6C", ProbeSession.class, null}, {"SH-1C", Sh1cDevice.class, WhpDevice.class},
            {"SS-6H", Ss6hDevice.class, UsbProbeDevice.class},
            {"SH-2C", Sh2cWifiDevice.class, WifiProbeDevice2.class}, {"SX-6CT", Sx6ctDevice.class, null},
            {"SX-6CH", Sx6chDevice.class, null}, {"WB-2", WbProfile.class, null},
            {"SS-6CT", Ss6ctWifiDevice.class, null}, {"SL-6P", WifiProbe3.class, null},
            {"SL-5P", SlProbeDevice.class, null}, {"SL-6H", Sl6hDevice.class, Sl6hV2Device.class},
            {"SL-7H", Sl7hDevice.class, Sl7hV2Device.class}, {"DW-C1S", WifiProbeDevice6.class, DwC1sV2Device.class},
            {"DW-L1S", DwDevice.class, DwDevice2.class}, {"DW-L2S", DwProbeDevice.class, null},
            {"SL-5HS", WlpDevice.class, WlpProbe2.class}, {"E8200", E8200Device.class, null},
            {"E8500", E8500Device.class, null}, {"XR-1C", Xr1cDevice.class, null}, {"XR-2C", Xr2cDevice.class, null},
            {"SH-2P", Sh2pProbe.class, null}, {"UL-1H", Ul1hDevice.class, null},
            {"UL-1HS", Ul1hsDevice.class, Ul1hsV2Device.class}, {"SC-1C", Sc1cDevice.class, null},
            {"UX-8H", WifiModuleDevice.class, Ux8hV2Device.class}, {"XR-8C", Xr8cDevice.class, null},
            {"SH-3C", WifiProbeDevice5.class, Sh3cDevice.class}, {"SH-4C", Sh4cDevice.class, UsbProbeDevice2.class},
            {"SL-3H", WlpProbe.class, null}, {"UX-8HS", ProbeDevice.class, ProbeUsbProfile.class},
            {"UX-8L", Ux8lDevice.class, ProbeConfig.class}, {"UX-2H", WifiProbePlan.class, null},
            {"UX-2L", UxlDevice.class, null}, {"SH-2S", WifiProbeDevice4.class, WhpProbe.class},
            {"UX-2CS", ProbeSetup.class, Ux2csV2Device.class}, {"SX-1CH", WifiProbeDevice3.class, null},
            {"SX-2CH", WxpProbe.class, null}, {"SH-2R", WifiProbe.class, null}, {"SX-6L", Sx6lDevice.class, null},
            {"RC-90", Rc90Probe.class, null}, {"SH-2CS", Sh2csWifiDevice.class, WifiProbeDevice.class},
            {"US-2A", Us2aDevice.class, UsbProbe2.class}, {"UL-15", UlcProbe.class, UlcDevice.class},
            {"SX-1PL", WxpSxProfile.class, null}, {"UL-1E", null, UlpProbe.class}, {"UW-1C", null, UwpDevice.class},
            {"US-1C", null, Us1cDevice.class}, {"64CH160V3F800", null, Ch160F800Device.class},
            {"64CH160V3F001", null, Ch160F001Device.class},
        };
        DeviceFactory factory = DeviceFactory.getInstance();
        for (Object[] c : codes) {
            String code = (String) c[0];
            RouteInfo route = RouteInfo.create(code + " A-1234", "udp", "wifi_ap", code);
            check(code, (Class) c[1], factory.createDevice(route));
            check(code, (Class) c[2], factory.createSecondaryDevice(route));
        }
    }

    private static void check(String code, Class type, BaseDevice device) {
        if (type == null) {
            assertSame(code, BaseDevice.DEFAULT, device);
        } else {
            assertEquals(code, type, device.getClass());
            assertEquals(code, device.model);
        }
    }
}
