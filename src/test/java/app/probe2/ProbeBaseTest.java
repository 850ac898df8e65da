package app.probe2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

public class ProbeBaseTest
{
    @After
    public void unregister()
    {
        ProbeBase.registerCallback(null);
    }

    @Test
    public void presetAppliesItsGainAndDepth() throws Exception
    {
        final String[] heard = new String[1];
        ProbeBase.registerCallback(new ProbeBase.PresetCallback() {
            @Override
            public void onSettingChanged(String type, JSONObject presets) { heard[0] = type + " " + presets.length(); }
        });
        ConvexProbeWmp probe = new ConvexProbeWmp("WMP 1");
        assertEquals("WMP 6", heard[0]);
        ScanMode state = probe.buildSnapshot();
        state.applySettings(probe.settings.getJSONObject("abdomen"));
        assertArrayEquals(new byte[]{90, -91, 3, 80}, state.readFrame(1));
    }

    @Test
    public void malformedWlpPresetsStillApply() throws Exception
    {
        WlpProbe probe = new WlpProbe("WLP 1");
        ScanMode state = probe.buildSnapshot();
        state.applySettings(probe.settings.getJSONObject("msk"));
        assertArrayEquals(new byte[]{90, -91, 1, 0}, state.readFrame(1));
    }
}
