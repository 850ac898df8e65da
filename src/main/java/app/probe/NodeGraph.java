package app.probe;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Wraps a collection of {@link ScanItem} nodes identified by name.
 * <p>
 * Each ScanItem may have {@link ParamSetter} observers that hold nested graphs.
 * The graph provides:
 * <ul>
 *   <li>{@link #collectNodes} — recursively collect all nodes</li>
 *   <li>{@link #applyTo} — propagate a listener to all contained nodes</li>
 * </ul>
 * @see ParamSetter
 * @see ScanItem
 */
public class NodeGraph {

  /** Maps name → ScanItem for this graph. */
  public Map nodesByKey = new HashMap<>();

  /**
   * Factory method — creates a {@code NodeGraph} from a list of nodes.
   */
  public static NodeGraph fromNodes(ScanItem... nodes) {
    NodeGraph graph = new NodeGraph();
    for (ScanItem node : nodes) {
      graph.addNode(node);
    }
    return graph;
  }

  /**
   * Duplicates are detected by value. A different node with an existing name replaces the earlier
   * entry. Null is rejected.
   */
  boolean addNode(ScanItem node) {
    if (nodesByKey.containsValue(node)) {
      return false;
    }
    if (node != null) {
      nodesByKey.put(node.getName(), node);
      return true;
    }
    return false;
  }

  /** Clears the ready flags of all nodes, including nested graphs. */
  void clearVisited() {
    for (Object nodez : nodesByKey.values()) {
      ScanItem node = (ScanItem) nodez;
      node.ready = false;
      for (Object childObj : node.observers) {
        ParamSetter child = (ParamSetter) childObj;
        List<NodeGraph> childGraphs = child.nestedGraphs();
        for (NodeGraph cg : childGraphs) {
          cg.clearVisited();
        }
      }
    }
  }

  /**
   * Clears the ready flags for the given mode. Chain collectors and transducer
   * resolvers descend only into the graph selected for the mode; other
   * observers descend into all their nested graphs.
   */
  public void applyMode(int mode) {
    for (Object nodez : nodesByKey.values()) {
      ScanItem node = (ScanItem) nodez;
      node.ready = false;
      for (Object obsObj : node.observers) {
        ParamSetter child = (ParamSetter) obsObj;
        // Chain collectors and transducer resolvers descend only into the graph for the channel
        // that channelFor maps the mode to.
        if ((child instanceof ChainCollector) || (child instanceof TransducerResolver)) {
          int tx = ChainCollector.channelFor(mode);
          child.graphFor(tx).applyMode(mode);
        } else {
          List<NodeGraph> childGraphs = child.nestedGraphs();
          for (NodeGraph cg : childGraphs) {
            cg.applyMode(mode);
          }
        }
      }
    }
  }

  /**
   * Collects all nodes of this graph and its nested graphs into the map.
   */
  void collectNodes(Map map) {
    // Flags are reset across all nested graphs first, so only the nodes reached here end up marked
    // ready.
    clearVisited();
    for (Object nodez : nodesByKey.values()) {
      ScanItem node = (ScanItem) nodez;
      node.ready = true;
      map.put(node.getName(), node);
      // Recurse into nested graphs
      for (Object obsObj : node.observers) {
        ParamSetter child = (ParamSetter) obsObj;
        // Only each observer's single nestedGraph() is followed here, not every graph from
        // nestedGraphs().
        NodeGraph nested = child.nestedGraph();
        if (nested != null) {
          nested.collectNodes(map);
        }
      }
    }
  }

  /**
   * Collects the nodes reachable for a specific mode into the map.
   */
  public void collectNodesFor(Map map, int mode) {
    // applyMode resets the ready flags along the same mode-selected paths before this pass marks
    // them.
    applyMode(mode);
    for (Object nodez : nodesByKey.values()) {
      ScanItem node = (ScanItem) nodez;
      node.ready = true;
      map.put(node.name, node);
      for (Object obsObj : node.observers) {
        ParamSetter child = (ParamSetter) obsObj;
        NodeGraph nested;
        if ((child instanceof ChainCollector) || (child instanceof TransducerResolver)) {
          int tx = ChainCollector.channelFor(mode);
          // For these observers, only the graph for the mode's channel contributes nodes.
          nested = child.graphFor(tx);
        } else {
          nested = child.nestedGraph();
          if (nested == null) {
            continue;
          }
        }
        nested.collectNodesFor(map, mode);
      }
    }
  }

  /**
   * Sets the listener on every node of this graph and its nested graphs.
   */
  void applyTo(ParamChangeListener listener) {
    for (Object nodez : nodesByKey.values()) {
      ScanItem node = (ScanItem) nodez;
      node.setListener(listener);
      // Recurse into observers' nested graphs
      for (Object obsObj : node.observers) {
        ParamSetter child = (ParamSetter) obsObj;
        List<NodeGraph> childGraphs = child.nestedGraphs();
        for (NodeGraph cg : childGraphs) {
          cg.applyTo(listener);
        }
      }
    }
  }
}
