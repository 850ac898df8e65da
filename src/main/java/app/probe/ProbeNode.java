package app.probe;

import java.util.ArrayList;
import java.util.List;

/**
 * One transducer of a probe model: its key, its settings graph (the BUILD_IN_PA item and what
 * that item links) and its default and built-in-PA configs.
 */
public class ProbeNode {
    public String name;
    public NodeGraph config;
    public ProbeConfig2 defaultConfig;
    public ProbeConfig2 altConfig;

    public ProbeNode(String name, NodeGraph config) {
        this(name, config, null, null);
    }

    public ProbeNode(String name, NodeGraph config, ProbeConfig2 defaultConfig) {
        this(name, config, defaultConfig, null);
    }

    public ProbeNode(String name, NodeGraph config, ProbeConfig2 defaultConfig, ProbeConfig2 altConfig) {
        this.name = name;
        this.config = config;
        this.defaultConfig = defaultConfig;
        this.altConfig = altConfig;
    }

    public String getName() {
        return name;
    }

    public ChannelBase getDefaultConfig() {
        return defaultConfig;
    }

    public ChannelBase getAltConfig() {
        return altConfig;
    }

    public List<ProbeConfig2> getConfigs() {
        List<ProbeConfig2> configs = new ArrayList<ProbeConfig2>();
        if (defaultConfig != null) {
            configs.add(defaultConfig);
        }
        if (altConfig != null) {
            configs.add(altConfig);
        }
        return configs;
    }

    public List<String> getConfigNames() {
        List<String> names = new ArrayList<String>();
        for (ProbeConfig2 config : getConfigs()) {
            names.add(config.getName());
        }
        return names;
    }
}
