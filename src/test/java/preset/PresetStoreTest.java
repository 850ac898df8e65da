package preset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

import app.probe2.ProbeBase;
import app.probe2.ProbeSettings;
import app.probe2.ProbeWlp;

public class PresetStoreTest {

    @Test
    public void aProbesPresetIsPickedAndAppliedToItsScanState() {
        ProbeBase.registerCallback(new PresetStore.ChangeCallback());
        ProbeWlp probe = new ProbeWlp("WLP 1");
        PresetStore store = PresetStore.getInstance(null);
        assertEquals(Arrays.asList("thyroid", "smallParts", "pediatrics", "vascular", "carotid", "breast", "msk"),
                store.getPresets(probe.getType()));
        assertEquals("thyroid", store.getDefaultMode(probe.getType()));

        // picking a preset (onItemTap) makes it the default; applyProbeMode hands its values to the state
        store.savePreset(probe.getType(), "msk");
        assertEquals("msk", store.getDefaultMode(probe.getType()));
        ProbeSettings state = (ProbeSettings) probe.buildSnapshot();
        state.applySettings(store.getModeConfig(probe.getType(), "msk"));
        assertArrayEquals("msk's zoom 1 goes out", new byte[]{90, -91, 1, 0}, state.readFrame(1));

        store.reset();
        assertEquals("thyroid", store.getDefaultMode(probe.getType()));
        assertEquals("a name finds its type", store.getPresets("WLP"), store.getPresets("WLP 0012"));
    }

    @Test
    public void unknownProbesAndPresetsGiveNothing() {
        PresetStore store = PresetStore.getInstance(null);
        assertNull(store.getPresets("XX-1 2"));
        assertNull(store.getDefaultMode("XX-1 2"));
        assertEquals(0, store.getModeConfig("XX-1 2", "thyroid").length());
        assertEquals(0, store.getModeConfig("WLP", "none").length());
    }
}
