/*
 * Keeps a name-to-item map filled from a NodeGraph and serves lookups from it under the instance
 * lock. Lookups that take a scan mode first replace the map with the nodes the graph yields for
 * that mode. refreshItems instead re-collects every node and copies values from the old items into
 * the new ones. forPipeline is the way to get a usable instance, because the plain constructor
 * leaves pipeline and itemsByName null.
 */
package app.probe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ItemRegistry {
    NodeGraph pipeline;
    Map itemsByName;
    List enabledNames;

    /**
     * Seeds enabledNames with the compound feature name, which refreshItems then excludes from
     * value carry-over.
     */
    public ItemRegistry() {
        ArrayList arrayList = new ArrayList();
        this.enabledNames = arrayList;
        arrayList.add(Setting.ImageFeature.COMPOUND.toString());
    }

    public static ItemRegistry forPipeline(NodeGraph item) {
        ItemRegistry registry = new ItemRegistry();
        registry.pipeline = item;
        registry.itemsByName = new HashMap();
        // The graph fills the registry's map in place.
        registry.pipeline.collectNodes(registry.itemsByName);
        return registry;
    }

    ScanItem getItem(String name) {
        synchronized (this) {
            return (ScanItem) this.itemsByName.get(name);
        }
    }

    /**
     * Returns null when the name is absent after the rebuild for scanMode.
     */
    public ScanItem findItem(String name, int scanMode) {
        synchronized (this) {
            rebuildItems(scanMode);
            return this.itemsByName.containsKey(name) ? (ScanItem) this.itemsByName.get(name) : null;
        }
    }

    /**
     * Names missing from the rebuilt map, or mapped to null, are left out of the result rather
     * than mapped to null.
     */
    public Map findItems(String[] names, int scanMode) {
        Map map = new HashMap();
        synchronized (this) {
            rebuildItems(scanMode);
            for (String name : names) {
                if (this.itemsByName.containsKey(name)) {
                    ScanItem item = (ScanItem) this.itemsByName.get(name);
                    if (item != null) {
                        map.put(name, item);
                    }
                }
            }
            return map;
        }
    }

    void applyChange(ParamChangeListener paramListener) {
        synchronized (this) {
            this.pipeline.applyTo(paramListener);
        }
    }

    /**
     * Reads only the passed map, not itemsByName, and takes no lock; keys without a setting are
     * omitted.
     */
    public Map collectValues(String[] keys, Map map) {
        Map map2 = new HashMap();
        for (String key : keys) {
            Setting setting = (Setting) map.get(key);
            if (setting != null) {
                map2.put(key, setting.getValue());
            }
        }
        return map2;
    }

    // Rebuilds the item map, carrying values over from the previous items except for the listed names.
    void refreshItems() {
        synchronized (this) {
            HashMap hashMap = new HashMap();
            this.pipeline.collectNodes(hashMap);
            // Old items are iterated while the new map is still separate, so each old value can be
            // copied onto its fresh counterpart before the swap.
            for (ScanItem item : (Collection<ScanItem>) this.itemsByName.values()) {
                Setting item2 = (ScanItem) hashMap.get(item.getName());
                // Skips names with no new item, items the graph returned as the same instance, and
                // names in enabledNames.
                if (item2 != null && item2 != item && !this.enabledNames.contains(item.name)) {
                    item2.copyFrom(item);
                }
            }
            this.itemsByName = hashMap;
        }
    }

    void rebuildItems(int scanMode) {
        synchronized (this) {
            // Unlike refreshItems, no values are carried over: the map for scanMode replaces the
            // old one outright.
            HashMap hashMap = new HashMap();
            this.pipeline.collectNodesFor(hashMap, scanMode);
            this.itemsByName = hashMap;
        }
    }
}
