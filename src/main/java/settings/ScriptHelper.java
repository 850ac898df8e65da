package settings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the JSON that the report page's loadMTForJSWithJson(json) receives:
 * {"function": name, "args": [...]}, which the page dispatches to its function of that name.
 * prepare builds and keeps it; fetch hands it over, ready to stand inside a single-quoted
 * javascript: string literal.
 */
public class ScriptHelper {

    private static final Map<String, String> prepared = new HashMap<>();

    public static synchronized void prepare(String function, String[] args) {
        prepared.put(function, toJson(function, args));
    }

    /** The JSON prepare kept for function, or built now from args when nothing was kept. */
    public static synchronized String fetch(String function, String[] args) {
        String json = prepared.remove(function);
        return json != null ? json : toJson(function, args);
    }

    private static String toJson(String function, String[] args) {
        try {
            JSONArray array = new JSONArray();
            for (String arg : args)
                array.put(arg == null ? JSONObject.NULL : arg);
            String json = new JSONObject().put("function", function).put("args", array).toString();
            // escaped for the single-quoted literal the JSON is placed in
            return json.replace("\\", "\\\\").replace("'", "\\'");
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
