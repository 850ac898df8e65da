package app.probe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ProfileBuilderTest {

    private static BaseSettings bundle(boolean channel, boolean band, boolean harmonic) {
        BaseSettings.SignalConfig signal = new BaseSettings.SignalConfig();
        signal.width = 128;
        signal.height = 512;
        float[] gains = {4.0E7f, 2.0E7f, 1.0E7f, 5.0E6f};
        System.arraycopy(gains, 0, signal.gains, 0, 4);
        signal.levels = new int[] {502, 502, 400, 400};
        signal.scales = new float[] {20, 40, 60, 100};
        signal.rate = 4.0E7f;
        signal.delays = new int[] {1, 2, 4, 8};
        signal.values = new LookupTableBuilder(5).build();
        BaseSettings settings = new ProfileBuilder();
        settings.signal = signal;
        settings.signalEnabled = true;
        if (channel) {
            settings.channel = new BaseSettings.ChannelConfig();
            settings.channel.selectMode = 3;
            settings.channel.selectList = new int[] {0, 7, -7};
            settings.extended = true;
        }
        if (band) {
            BaseSettings.BandConfig b = new BaseSettings.BandConfig();
            b.rows = 2;
            b.binCount = 2;
            b.binTable = new int[] {1250, 2000};
            b.channelCount = 2;
            b.channelRanges = new int[] {1600, 3200};
            b.channelScale = 8;
            b.valueCount = 3;
            b.valueList = new int[] {0, 7, -7};
            b.rowCount = 1;
            b.pathCount = 1;
            b.depthCount = 3;
            b.compressEnabled = true;
            settings.band = b;
            settings.main = true;
        }
        if (harmonic) {
            settings.harmonic = new BaseSettings.HarmonicConfig();
            settings.harmonic.baseFreq = 256;
            settings.noiseFlag = true;
        }
        return settings;
    }

    @Test
    public void bundleBecomesGraphHoldingItsValues() {
        BaseSettings settings = bundle(true, true, false);
        ProbeConfig2 config = settings.build("probe_wifi.K1.trans_default.default");
        assertEquals("probe_wifi.K1.trans_default.default", config.getName());
        ItemRegistry registry = ItemRegistry.forPipeline(config.config);

        ZoomCurve zoom = (ZoomCurve) registry.getItem(Setting.SettingKey.ZOOM.toString());
        assertEquals(770000.0f / 4.0E7f, zoom.depthAt(0), 1e-6f);
        assertEquals(400, zoom.stepAt(2));
        assertEquals(100.0f, zoom.weightAt(3), 0);
        assertSame(settings.signal.values, ((GrayMapSetting) registry.getItem(Setting.SettingKey.GRAY_MAP.toString())).getGrayMap());
        assertEquals(128, ((NoiseStage) registry.getItem(Setting.SettingKey.BASE.toString())).getWidth());
        PwDopplerParam prf = (PwDopplerParam) registry.getItem(Setting.PwParam.PW_PRF.toString());
        assertEquals(3200, prf.getTagAt(1));
        assertEquals(400.0f, prf.getGainAt(1), 0);
        assertEquals(2000, ((PowerRangeSetting) registry.getItem(Setting.ColorParam.COLOR_POWER_PRF.toString())).valueAt(1));
        assertArrayEquals(new int[] {0, 7, -7}, ((CompoundScanItem) registry.getItem(Setting.ImageFeature.COMPOUND.toString())).getValues());
    }

    @Test
    public void modeAndHarmonicSwitchTheirSubgraphs() {
        ItemRegistry registry = ItemRegistry.forPipeline(bundle(true, true, false).build("k").config);
        String harmonic = Setting.ImageFeature.HARMONIC.toString();
        String focus = Setting.ImageFeature.FOCUS.toString();
        ModeSelectStage mode = (ModeSelectStage) registry.getItem(Setting.SettingKey.MODE.toString());
        CompressorStage b = (CompressorStage) registry.getItem(harmonic);
        ScanItem focusOff = registry.getItem(focus);

        b.setActive(true);
        registry.refreshItems();
        assertNotSame(focusOff, registry.getItem(focus));

        mode.setMode(Setting.ScanMode.MODE_BC.toString());
        registry.refreshItems();
        assertNotSame(b, registry.getItem(harmonic));
        mode.setMode(Setting.ScanMode.MODE_BM.toString());
        registry.refreshItems();
        assertSame("BM scans B's image with B's subgraph", b, registry.getItem(harmonic));
        assertNotNull(registry.getItem(focus));
        mode.setMode("mode_x");
        assertEquals(Setting.ScanMode.MODE_BM.toString(), mode.getMode());
    }

    @Test
    public void structsGivenChooseTheGraph() {
        ItemRegistry minimal = ItemRegistry.forPipeline(bundle(false, false, false).build("k").config);
        assertNotNull(minimal.getItem(Setting.SettingKey.ZOOM.toString()));
        assertNull(minimal.getItem(Setting.ImageFeature.COMPOUND.toString()));

        ItemRegistry extended = ItemRegistry.forPipeline(bundle(true, false, false).build("k").config);
        assertNotNull(extended.getItem(Setting.ImageFeature.COMPOUND.toString()));
        assertNull(extended.getItem(Setting.SettingKey.MODE.toString()));

        ItemRegistry harmonic = ItemRegistry.forPipeline(bundle(true, true, true).build("k").config);
        assertEquals("the B-mode noise stage takes the harmonic line count", 256,
                ((NoiseStage) harmonic.getItem(Setting.SettingKey.BASE.toString())).getWidth());
    }
}
