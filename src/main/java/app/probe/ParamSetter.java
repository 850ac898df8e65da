package app.probe;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Observer of one or more ScanItems that holds nested graphs under string keys. resolve() picks
 * the graph that the observed items select now; NodeGraph descends into it when it collects
 * nodes, so a change of the observed items shows on the next collect.
 */
public abstract class ParamSetter {
    /** The observed items, by name. */
    protected Map<String, ScanItem> settings = new LinkedHashMap<String, ScanItem>();
    /** The nested graphs, by key, in the order they were attached. */
    protected Map<String, NodeGraph> graphs = new LinkedHashMap<String, NodeGraph>();

    public void onRegistered(ScanItem item, String name) {
        settings.put(name, item);
    }

    /**
     * An observed item changed. The selection is read again by resolve() when the graph is next
     * collected, so nothing is kept here.
     */
    public void onNotify() {
    }

    public void attach(NodeGraph graph, String key) {
        graphs.put(key, graph);
    }

    public NodeGraph findGraph(String key) {
        return graphs.get(key);
    }

    public ScanItem findSetting(String name) {
        return settings.get(name);
    }

    /**
     * The graph selected now. By default the first one attached, for setters that hold one.
     */
    public NodeGraph resolve() {
        return graphs.isEmpty() ? null : graphs.values().iterator().next();
    }

    public NodeGraph nestedGraph() {
        return resolve();
    }

    public List<NodeGraph> nestedGraphs() {
        return new ArrayList<NodeGraph>(graphs.values());
    }

    /**
     * The graph for a transducer index; setters that do not depend on the transducer give their
     * current one.
     */
    public NodeGraph graphFor(int index) {
        return resolve();
    }
}
