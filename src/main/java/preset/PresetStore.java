package preset;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.probe2.AppPreferences;
import app.probe2.ProbeBase;

/**
 * The exam presets of each probe type: those of assets/presets.json
 * ({"&lt;type&gt;": {"default": "&lt;preset&gt;", "presets": {"&lt;preset&gt;": {gain, zoom, focus, dr, harmonic,
 * enhance, enablePA, probeType, bd_PRF, bd_PRF_flow}, ...}}}) and those a probe2 probe sets
 * (ChangeCallback). A name finds the type it starts with ("SL-6P 0012" finds "SL-6P"). The preset the
 * user picks (savePreset) is the type's default from then on, kept in AppPreferences, until reset.
 */
public class PresetStore {

    /** Keeps the presets a probe sets under its type. */
    public static class ChangeCallback implements ProbeBase.PresetCallback {
        @Override
        public void onSettingChanged(String type, JSONObject presets) {
            getInstance(null).putPresets(type, presets);
        }
    }

    private static PresetStore instance;
    private final JSONObject types = new JSONObject();
    private final Map<String, String> picked = new HashMap<>();
    private boolean loaded;

    /** The first call with a context reads the presets file. */
    public static synchronized PresetStore getInstance(Context context) {
        if (instance == null) {
            instance = new PresetStore();
        }
        if (context != null && !instance.loaded) {
            instance.load(context);
        }
        return instance;
    }

    private synchronized void load(Context context) {
        try (InputStream in = context.getAssets().open("presets.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            JSONObject file = new JSONObject(out.toString("UTF-8"));
            for (Iterator<String> it = file.keys(); it.hasNext(); ) {
                String type = it.next();
                types.put(type, file.getJSONObject(type));
            }
            loaded = true;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    synchronized void putPresets(String type, JSONObject presets) {
        try {
            JSONObject entry = types.optJSONObject(type);
            if (entry == null) {
                entry = new JSONObject();
                entry.put("presets", new JSONObject());
                types.put(type, entry);
            }
            JSONObject known = entry.getJSONObject("presets");
            for (Iterator<String> it = presets.keys(); it.hasNext(); ) {
                String name = it.next();
                if (!known.has(name)) {
                    known.put(name, presets.getJSONObject(name));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** The key of the type a probe name or type belongs to, or null. */
    private String typeOf(String name) {
        if (name == null) {
            return null;
        }
        if (types.has(name)) {
            return name;
        }
        String best = null;
        for (Iterator<String> it = types.keys(); it.hasNext(); ) {
            String type = it.next();
            if (name.startsWith(type) && (best == null || type.length() > best.length())) {
                best = type;
            }
        }
        return best;
    }

    private JSONObject presetsOf(String name) {
        String type = typeOf(name);
        return type == null ? null : types.optJSONObject(type).optJSONObject("presets");
    }

    /** The preset names of a probe, in the order given, or null for a probe with none. */
    public synchronized List getPresets(String name) {
        JSONObject presets = presetsOf(name);
        if (presets == null || presets.length() == 0) {
            return null;
        }
        List<String> names = new ArrayList<>();
        for (Iterator<String> it = presets.keys(); it.hasNext(); ) {
            names.add(it.next());
        }
        return names;
    }

    /** The preset last picked for the probe, else the type's default, else its first; null for a probe with none. */
    public synchronized String getDefaultMode(String name) {
        List names = getPresets(name);
        if (names == null) {
            return null;
        }
        String type = typeOf(name);
        String mode = picked.get(type);
        AppPreferences prefs = AppPreferences.getInstance(null);
        if (mode == null && prefs != null) {
            mode = prefs.getString("preset_" + type, "");
        }
        if (mode == null || !names.contains(mode)) {
            mode = types.optJSONObject(type).optString("default", "");
        }
        return names.contains(mode) ? mode : (String) names.get(0);
    }

    /** A preset's values; an empty object when the probe or the preset is not known. */
    public synchronized JSONObject getModeConfig(String name, String mode) {
        JSONObject presets = presetsOf(name);
        JSONObject preset = presets == null || mode == null ? null : presets.optJSONObject(mode);
        return preset != null ? preset : new JSONObject();
    }

    public synchronized void savePreset(String name, String mode) {
        String type = typeOf(name);
        if (type == null) {
            return;
        }
        picked.put(type, mode);
        AppPreferences prefs = AppPreferences.getInstance(null);
        if (prefs != null) {
            prefs.putString("preset_" + type, mode);
        }
    }

    /** Forgets the presets picked, so every probe starts on its default again. */
    public synchronized void reset() {
        picked.clear();
        AppPreferences prefs = AppPreferences.getInstance(null);
        if (prefs == null) {
            return;
        }
        for (Iterator<String> it = types.keys(); it.hasNext(); ) {
            prefs.putString("preset_" + it.next(), "");
        }
    }
}
