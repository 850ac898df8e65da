package app.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import app.data.BModeData;
import app.data.DataSet;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.ProbeStandIn;

/**
 * Discovery: the beacon parser against the stand-in probe's beacon.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiLinkTest {
    static final List<String> CODES = Arrays.asList("SH-2R");

    @Test
    public void beaconParserTakesAGoodPacketAndDropsABadChecksumOrHeader() {
        byte[] beacon = new ProbeStandIn("SH-2R A-1234").beaconPacket();
        WifiConnector connector = new WifiConnector(null);
        connector.selectLink(CODES, RouteInfo.NONE, false, false);
        // a foreign header (only its first byte differs) with a sum that still holds
        beacon[0] = 0;
        beacon[6] += 0x55;
        connector.onPacket(beacon);
        assertSame(RouteInfo.NONE, connector.selectLink(CODES, RouteInfo.NONE, false, false));
        beacon[0] = 0x55;
        beacon[6] -= 0x55;
        beacon[40] ^= 1;
        connector.onPacket(beacon);
        assertSame(RouteInfo.NONE, connector.selectLink(CODES, RouteInfo.NONE, false, false));
        beacon[40] ^= 1;
        connector.onPacket(beacon);
        assertEquals("SH-2R A-1234", connector.selectLink(CODES, RouteInfo.NONE, false, false).getModelName());
        connector.onDisconnect();
    }

    /** The brightest sample of a frame's B image. */
    static int peak(DataSet frame) {
        int max = 0;
        for (byte b : ((BModeData) frame.data.get("b_data")).data) {
            max = Math.max(max, b & 255);
        }
        return max;
    }
}
