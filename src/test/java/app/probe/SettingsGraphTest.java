package app.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SettingsGraphTest {

    private static ProbeNode node(String key, ScanItem item) {
        return new ProbeNode(key, NodeGraph.fromNodes(item));
    }

    @Test
    public void transducerSubgraphFollowsUnitTagAndSelection() {
        GainConfig gainA = new GainConfig(0, 100, true, false, 10);
        GainConfig gainB = new GainConfig(0, 100, true, false, 20);
        List<ProbeNode> probes = Arrays.asList(node("a", gainA), node("b", gainB));
        BeamformerFrontEnd transducer = new BeamformerFrontEnd(true, false, probes, 0);
        ChainCollector collector = new ChainCollector();
        transducer.addObserver(collector);
        collector.attach(probes.get(0).config, ChainSlot.TRANS_A.toString());
        collector.attach(probes.get(1).config, ChainSlot.TRANS_B.toString());
        ItemRegistry registry = ItemRegistry.forPipeline(NodeGraph.fromNodes(transducer, new LiveSwitch(true, true, false)));
        String gain = Setting.PwParam.PW_GAIN.toString();

        assertSame(gainA, registry.getItem(gain));
        assertSame(gainB, registry.findItem(gain, 1));
        assertSame(gainA, registry.findItem(gain, 0));

        transducer.applyLevel(1);
        registry.refreshItems();
        assertSame(gainB, registry.getItem(gain));
        transducer.applyLevel(5);
        assertEquals("an index past the transducers is ignored", 1, transducer.getSelectedIndex());
    }

    @Test
    public void changeMarksPendingReachesListenerAndClearsWhenSent() {
        GainConfig gain = new GainConfig(0, 100, true, false, 40);
        RangeControl probeGain = new RangeControl(30, 105, true, true, 80);
        ItemRegistry registry = ItemRegistry.forPipeline(NodeGraph.fromNodes(gain, probeGain));
        final List<ScanItem> heard = new ArrayList<ScanItem>();
        registry.applyChange(new ParamChangeListener() {
            @Override
            public void onSettingChanged(ScanItem item) {
                heard.add(item);
            }
        });
        assertTrue("a visible item starts pending", gain.isEnabled());
        gain.disable();

        gain.setValue(150);
        assertTrue(gain.isEnabled());
        assertEquals(100, gain.getGain());
        assertEquals(Arrays.asList((ScanItem) gain), heard);
        gain.disable();
        assertFalse(gain.isEnabled());

        probeGain.asControl().setLevel(90);
        assertEquals(90, probeGain.getLevel());
        assertEquals(2, heard.size());
        probeGain.asControl().setLevel(200);
        assertEquals("a level outside the range is ignored", 90, probeGain.getLevel());

        GainConfig hidden = new GainConfig(0, 100, false, false, 40);
        hidden.setListener(registry.getItem(gain.getName()).listener);
        hidden.setValue(60);
        assertFalse(hidden.isEnabled());
        assertEquals(40, hidden.getGain());
        assertEquals(2, heard.size());
    }

    @Test
    public void chainProcessorSwitchesBetweenDefaultAndPaConfig() {
        // a model selects its built-in PA config when it builds the item (ChainProcessor's on)
        for (boolean on : new boolean[] {false, true}) {
            ProbeConfig2 standard = new ProbeConfig2("k.default", NodeGraph.fromNodes(new GainConfig(0, 100, true, false, 1)));
            ProbeConfig2 pa = new ProbeConfig2("k.build_in_pa", NodeGraph.fromNodes(new BoundedSetting(0, 9, true, false, 2)));
            ChainProcessor processor = new ChainProcessor(true, false, Arrays.asList(standard, pa), on);
            ChainLinker linker = new ChainLinker();
            linker.attach(standard.config, ProbeConfig2.ScanMode.DEFAULT.toString());
            linker.attach(pa.config, ProbeConfig2.ScanMode.BUILD_IN_PA.toString());
            processor.addObserver(linker);
            ProbeNode node = new ProbeNode("k", NodeGraph.fromNodes(processor), standard, pa);
            ItemRegistry registry = ItemRegistry.forPipeline(node.config);
            assertEquals(Arrays.asList("k.default", "k.build_in_pa"), node.getConfigNames());
            assertEquals(!on, registry.getItem(Setting.PwParam.PW_GAIN.toString()) != null);
            assertEquals(on, registry.getItem(Setting.ImageFeature.DYNAMIC_RANGE.toString()) != null);
        }
    }
}
