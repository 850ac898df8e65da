package app.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.function.Function;
import org.junit.Test;

/**
 * DeviceFactory's secondary (USB) models, each built from a route name: the settings graph a session
 * gets (the transducer's subgraph reached) and the frame sizes the file gives its splitter.
 */
public class UsbModelsTest {
    static Object[][] models = {
        // route, model, id, nodes, B lines, colour lines
        {"UL-1E A-1234", (Function<String, BaseDevice>) UlpProbe::new, "ULP1234", 1, 160, 160},
        {"UW-1C A-1234", (Function<String, BaseDevice>) UwpDevice::new, "UWP1234", 1, 256, 128},
        {"SL-7C A-1234", (Function<String, BaseDevice>) Sl7cProbe::new, "WHP1234", 1, 256, 128},
        {"SS-6H A-1234", (Function<String, BaseDevice>) UsbProbeDevice::new, "WAP1234", 1, 128, 128},
        {"SH-1C A-1234", (Function<String, BaseDevice>) WhpDevice::new, "WHP1234", 1, 256, 128},
        {"SH-2C A-1234", (Function<String, BaseDevice>) WifiProbeDevice2::new, "WHP1234", 1, 256, 128},
        {"DW-L1S A-1234", (Function<String, BaseDevice>) DwDevice2::new, "DWP1234", 1, 256, 128},
        {"UX-8HS A-1234", (Function<String, BaseDevice>) ProbeUsbProfile::new, "UXH1234", 2, 192, 192},
        {"SH-2S A-1234", (Function<String, BaseDevice>) WhpProbe::new, "WHP1234", 1, 256, 128},
        {"SH-3C A-1234", (Function<String, BaseDevice>) Sh3cDevice::new, "WHP1234", 1, 384, 192},
        {"SH-4C A-1234", (Function<String, BaseDevice>) UsbProbeDevice2::new, "WHP1234", 1, 384, 192},
        {"SH-2CS A-1234", (Function<String, BaseDevice>) WifiProbeDevice::new, "WHP1234", 1, 256, 128},
        {"UX-8L A-1234", (Function<String, BaseDevice>) ProbeConfig::new, "UXL1234", 2, 192, 192},
        {"SL-5HS A-1234", (Function<String, BaseDevice>) WlpProbe2::new, "WLP1234", 1, 256, 128},
        {"US-2A A-1234", (Function<String, BaseDevice>) UsbProbe2::new, "USC1234", 1, 160, 160},
        {"UL-15 A-1234", (Function<String, BaseDevice>) UlcDevice::new, "ULC1234", 1, 192, 192},
    };

    @Test
    public void eachModelBuildsItsGraphAndFrameSizes() {
        String[] keys = {Setting.SettingKey.LIVE.toString(), Setting.SettingKey.TRANSDUCER.toString(),
            Setting.SettingKey.MODE.toString(), Setting.SettingKey.ZOOM.toString(), Setting.SettingKey.GAIN.toString(),
            Setting.ImageFeature.FOCUS.toString(), Setting.ProbeKey.WIFI_CHANNEL.toString()};
        for (Object[] row : models) {
            String route = (String) row[0];
            BaseDevice model = ((Function<String, BaseDevice>) row[1]).apply(route);
            assertEquals(route, route.substring(0, route.indexOf(' ')), model.getModel());
            assertEquals(route, row[2], model.getSuffix());
            assertEquals(route, row[3], model.getNodeCount());
            ItemRegistry settings = ItemRegistry.forPipeline(model.pipeline);
            for (String key : keys) {
                assertTrue(route + " " + key, settings.getItem(key) != null);
            }
            ModeTable2 frames = ((FrameProcessor) ((ProbeConfig2) model.getNode(0).getDefaultConfig()).profile).imageSource;
            assertEquals(route, row[4], frames.modes.get(Setting.ScanMode.MODE_B.toString())[1]);
            assertEquals(route, row[5], frames.modes.get(Setting.ScanMode.MODE_BC.toString())[1]);
            assertEquals(route, 32, frames.modes.get(Setting.ScanMode.MODE_BC.toString())[2]);
            // a BM frame is as wide as a B frame: it goes to the B frames' compounder
            Object compounder = ((FrameProcessor) ((ProbeConfig2) model.getNode(0).getDefaultConfig()).profile).processor;
            if (compounder instanceof MasterCompounder) {
                Map byMode = ((MasterCompounder) compounder).compounders;
                assertEquals(route, byMode.get(Setting.ScanMode.MODE_B.toString()), byMode.get(Setting.ScanMode.MODE_BM.toString()));
            }
        }
    }
}
