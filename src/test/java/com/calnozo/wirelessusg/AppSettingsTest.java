package com.calnozo.wirelessusg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import app.probe.BoundedSetting;
import app.probe.Channel;
import app.probe.CompressorStage;
import app.probe.HarmonicStage;
import app.probe.LiveSwitch;
import app.probe.ModeSelectStage;
import app.probe.RangeControl;
import app.probe.Setting;
import app.probe.SteerChannel;
import app.probe.ZoomCurve;

public class AppSettingsTest {
    final Map<String, Setting> settings = new HashMap<>();
    final RangeControl gain = new RangeControl(30, 105, true, false, 60);
    final ZoomCurve zoom = new ZoomCurve(4, new float[4], new int[4], new float[4], true, false, 0);
    final HarmonicStage focus = new HarmonicStage(new float[4][4], 0, 3, true, false, 0);
    final BoundedSetting range = new BoundedSetting(40, 110, true, false, 70);
    final CompressorStage harmonic = new CompressorStage(0, 0, true, false, false);
    final LiveSwitch live = new LiveSwitch(true, false, true);
    final ModeSelectStage mode = new ModeSelectStage(new String[]{"mode_b", "mode_bc"}, true, false, "mode_b");
    final SteerChannel tgc = new SteerChannel(0, 0, 0, 0, true, false, new int[8]);

    @Before
    public void setUp() {
        for (Setting s : new Setting[]{gain, zoom, focus, range, harmonic, live, mode, tgc}) {
            settings.put(((app.probe.ScanItem) s).name, s);
        }
        AppSettings.setChannel(new Channel() {
            @Override
            public Setting getSetting(String name) {
                return settings.get(name);
            }
        });
    }

    @After
    public void tearDown() {
        AppSettings.reset(null);
    }

    @Test
    public void changesReachTheSessionsSettingsAsPending() {
        AppSettings.setGain(80);
        assertEquals(80, gain.getCurrent());
        assertTrue("pending for the next packet", gain.isEnabled());
        AppSettings.setMode(AppSettings.AppEvent.Color);
        assertEquals("mode_bc", mode.getMode());
        AppSettings.setSeekValue(200, 3);
        assertEquals(200, tgc.getData()[3]);
        assertEquals(200, AppSettings.getTgc(3));
        AppSettings.toggleFreeze();
        assertFalse(live.getDefaultState());

        // the probe's limits hold: gain reads back clamped, a mode it lacks is not taken
        AppSettings.setGain(200);
        assertEquals(105, AppSettings.getGain());
        AppSettings.setMode(AppSettings.AppEvent.PW);
        assertEquals("mode_bc", mode.getMode());
    }

    @Test
    public void offlinePresetGoesToTheSession() throws Exception {
        AppSettings.applyPreset(new JSONObject("{\"gain\":70,\"zoom\":2,\"focus\":1,\"dr\":90,\"harmonic\":1}"));
        assertEquals(70, gain.getCurrent());
        assertEquals(2, zoom.getDefaultIndex());
        assertEquals(1, focus.getIndex());
        assertEquals(90, range.getPrimaryValue());
        assertTrue(harmonic.isActive());
    }

    @Test
    public void sendPendingResendsUntilTheSessionTookThem() {
        gain.disable();
        AppSettings.sendPending(Collections.singleton("gain"));
        assertTrue(gain.isEnabled());
        assertTrue(AppSettings.isSending());
        gain.disable();
        assertFalse(AppSettings.isSending());
    }

    @Test
    public void withoutTheSettingTheValueIsKept() {
        settings.clear();
        AppSettings.setPersistence(3);
        AppSettings.setFocus(2);
        assertEquals(3, AppSettings.getPersistence());
        assertEquals(2, AppSettings.getFocus());
    }
}
