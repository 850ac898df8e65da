package app.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * DeviceFactory's two tables: a code gives its model class in each table that holds it, DEFAULT in the other.
 */
public class DeviceFactoryTest {
    @Test
    public void aCodeGivesItsModelAndDefaultWhereItsTableLacksIt() {
        // code, class of the primary (Wi-Fi) table, class of the secondary (USB) table; null: not in that table
        Object[][] codes = {{"SH-2R", WifiProbe.class, null}, {"UL-1E", null, UlpProbe.class}};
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
