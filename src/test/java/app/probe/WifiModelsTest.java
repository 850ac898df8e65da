package app.probe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;

/**
 * The Wi-Fi models of DeviceFactory's primary table, each built from a route name of its code.
 */
public class WifiModelsTest {
    interface Model {
        BaseDevice make(String route);
    }

    private static final String[] ONE = {"live", "transducer", "wifi_channel"};
    private static final String[] UNITS = {"PROBE_SN", "image_unit_checker", "live", "wifi_channel"};
    /** The magnetic needle's probes also hold its sensor's read switch and calibration, and biopsy enhance. */
    private static final String[] NEEDLE = {"live", "magnetic_calibration_set", "magnetic_read", "transducer", "wifi_channel"};

    @Test
    public void eachModelBuildsTheGraphsItsFileRegisters() {
        // constructor, code, probe nodes, keys of the top graph, depths (mm) of the first node's ZOOM
        Object[][] models = {
            {(Model) DwDevice::new, "DW-L1S", 1, ONE, new float[] {20, 40, 60, 100}},
            {(Model) DwProbeDevice::new, "DW-L2S", 1, ONE, new float[] {10, 20, 30, 40}},
            {(Model) WifiProbeDevice6::new, "DW-C1S", 1, ONE, new float[] {90, 160, 240, 305}},
            {(Model) ProbeSession::new, "SX-6C", 2, ONE, new float[] {90, 160, 240, 300}},
            {(Model) Sh2cWifiDevice::new, "SH-2C", 1, ONE, new float[] {10, 20, 30, 40}},
            {(Model) Sh2pProbe::new, "SH-2P", 1, ONE, new float[] {10, 20, 30, 40}},
            {(Model) WifiProbe::new, "SH-2R", 1, ONE, new float[] {10, 20, 30, 40}},
            {(Model) WifiProbeDevice4::new, "SH-2S", 1, ONE, new float[] {10, 20, 30, 40}},
            {(Model) SlProbeDevice::new, "SL-5P", 1, NEEDLE, new float[] {20, 40, 60, 100}},
            {(Model) WifiProbe3::new, "SL-6P", 1, NEEDLE, new float[] {20, 40, 60, 100}},
            {(Model) WlpProbe::new, "SL-3H", 1, ONE, new float[] {20, 30, 40, 60}},
            {(Model) WlpDevice::new, "SL-5HS", 1, ONE, new float[] {20, 40, 60, 100}},
            {(Model) WhpDevice2::new, "SL-7C", 1, ONE, new float[] {20, 30, 40, 60}},
            {(Model) Ss6cWifiDevice::new, "SS-6C", 1, ONE, new float[] {90, 160, 240, 300}},
            {(Model) Ss6ctWifiDevice::new, "SS-6CT", 1, ONE, new float[] {90, 160, 240, 300}},
            {(Model) UlcProbe::new, "UL-15", 1, ONE, new float[] {10, 20, 30, 40}},
            {(Model) ProbeSetup::new, "UX-2CS", 2, UNITS, new float[] {40, 60, 80, 100}},
            {(Model) WifiProbePlan::new, "UX-2H", 2, UNITS, new float[] {40, 60, 80, 100}},
            {(Model) WxpProbe::new, "SX-2CH", 2, ONE, new float[] {90, 160, 240, 305}},
            {(Model) WxpSxProfile::new, "SX-1PL", 2, ONE, new float[] {90, 160, 200, 240}},
            {(Model) WbProfile::new, "WB-2", 1, ONE, new float[] {160, 180, 200, 220}},
            {(Model) WifiProbeDevice7::new, "EX-32", 1, ONE, new float[] {90, 140, 160, 180}},
        };
        for (Object[] m : models) {
            String code = (String) m[1];
            BaseDevice device = ((Model) m[0]).make(code + " A-1234");
            assertEquals(code, device.model);
            assertEquals(code, m[2], device.probes.size());
            assertEquals(code, new TreeSet<>(Arrays.asList((String[]) m[3])), new TreeSet<>(device.pipeline.nodesByKey.keySet()));
            ProbeNode node = (ProbeNode) device.probes.get(0);
            assertTrue(code, node.config.nodesByKey.containsKey(Setting.SettingKey.BUILD_IN_PA.toString()));
            assertEquals(code, m[3] == NEEDLE, node.defaultConfig.config.nodesByKey.containsKey(Setting.ImageFeature.BIOPSY_ENHANCE.toString()));
            ZoomCurve zoom = (ZoomCurve) ItemRegistry.forPipeline(node.defaultConfig.config).getItem(Setting.SettingKey.ZOOM.toString());
            assertArrayEquals(code, (float[]) m[4], Arrays.copyOf(zoom.weights, 4), 0);
        }
    }

    @Test
    public void ux2FramesAreTurnedBackRound() {
        // the UX-2H's packet builder mirrors the lines it sends; its renderer mirrors the lines it gets
        ProbeConfig2 config = ((ProbeNode) new WifiProbePlan("UX-2H A-1234").probes.get(0)).defaultConfig;
        byte[] frame = new byte[256 * 512];
        frame[3] = 7;
        byte[] shown = ((ImageProcessor) config.profile).fallbackConfig.encode(frame);
        assertEquals(7, shown[255 * 512 + 3]);
        assertEquals(0, shown[3]);
    }

    @Test
    public void ux2UnitsKeepTheirOwnSettingsAndReachTheListenerFromTheFirstFrame() {
        ScanState session = (ScanState) new WifiProbePlan("UX-2H A-1234").createSession(MessageCodec.IDLE);
        List<String> units = new ArrayList<>();
        session.addListener(new Channel.Listener() {
            public void onStateChanged(boolean e) {
            }

            public void onDevicesFound(List list) {
            }

            public void onDataReceived(Map map) {
                units.add(((app.data.DataSet) map.get("raw_image")).label);
            }
        });
        for (int tag : new int[] {0, 1}) {
            Map param = new HashMap();
            param.put("tag", tag);
            Map result = new HashMap();
            result.put("frame_param", param);
            result.put("raw", new byte[256 * 512]);
            session.onResult(result);
        }
        assertEquals(Arrays.asList(((ProbeNode) session.getProbe().getNode(0)).getName(), ((ProbeNode) session.getProbe().getNode(1)).getName()), units);

        // each unit has its own settings; once only the second images, untagged lookups read its own
        String zoom = Setting.SettingKey.ZOOM.toString();
        assertNotSame(session.getIndexedSetting(zoom, 0), session.getIndexedSetting(zoom, 1));
        List<Map> reported = new ArrayList<>();
        for (int tag : new int[] {0, 1}) {
            Map iu = new HashMap();
            iu.put("tag", tag);
            iu.put("zoom", 1);
            iu.put("gain", 10);
            iu.put("checked", tag);
            reported.add(iu);
        }
        Map state = new HashMap();
        state.put("live", true);
        state.put("iu_list", reported);
        session.applyState(state);
        assertSame(session.getIndexedSetting(zoom, 1), session.getSetting(zoom));
    }
}
