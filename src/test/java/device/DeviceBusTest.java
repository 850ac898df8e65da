package device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceBusTest {

    void joinNetwork(String name) {
        WifiInfo network = ShadowWifiInfo.newInstance();
        shadowOf(network).setSSID(name);
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(network);
    }

    @Test
    public void theNetworksModelChoosesTheProbeFamily() {
        List<Integer> states = new ArrayList<>();
        DeviceBus bus = DeviceBus.getInstance(RuntimeEnvironment.getApplication());
        bus.setAllowed(Arrays.asList("SL-6P"));
        bus.setRegistered(Arrays.asList("SX-1C"));
        bus.setStateListener(states::add);
        joinNetwork("SL-6P 0012");
        bus.start(false);
        joinNetwork("SX-1C 7");
        bus.check();
        bus.check();
        joinNetwork("Office");
        bus.check();
        assertEquals("each change once", Arrays.asList(2, 1, 0), states);
    }
}
