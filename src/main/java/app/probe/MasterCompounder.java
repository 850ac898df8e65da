/*
 * Routes image compounding to a MultiBandProcessor chosen by setting key. It falls back to the
 * processor registered as default, and returns the input bytes unchanged when neither exists.
 */
package app.probe;

import java.util.HashMap;
import java.util.Map;

public class MasterCompounder implements ImageSaver {
    Map compounders = new HashMap();

    @Override
    public byte[] process(byte[] imageData, float percent, int lineCount, String settingKey) {
        // A key that is present but mapped to null still yields null here; the next check then
        // replaces it with the default.
        MultiBandProcessor processor = (MultiBandProcessor) (
            compounders.containsKey(settingKey)
                ? compounders.get(settingKey)
                : compounders.get("_master_compounder")
        );
        if (processor == null) {
            processor = (MultiBandProcessor) compounders.get("_master_compounder");
        }
        // With no processor at all, the caller gets back the same array it passed in.
        return processor == null ? imageData : processor.process(imageData, percent, lineCount, settingKey);
    }

    @Override
    public byte[] processWithFlags(byte[] imageData, float percent, int lineCount,
                                     String settingKey, boolean flag, boolean flag2, float maxF, float maxG) {
        MultiBandProcessor processor = (MultiBandProcessor) (
            compounders.containsKey(settingKey)
                ? compounders.get(settingKey)
                : compounders.get("_master_compounder")
        );
        if (processor == null) {
            processor = (MultiBandProcessor) compounders.get("_master_compounder");
        }
        return processor == null ? imageData : processor.processWithFlags(imageData, percent, lineCount, settingKey, flag, flag2, maxF, maxG);
    }

    /**
     * Registering an existing key replaces its processor. The default is a plain map entry, so
     * registering under its key overrides registerDefault.
     */
    public void register(MultiBandProcessor processor, String key) {
        compounders.put(key, processor);
    }

    public void registerDefault(MultiBandProcessor processor) {
        compounders.put("_master_compounder", processor);
    }
}
