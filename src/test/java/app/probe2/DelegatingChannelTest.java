package app.probe2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DelegatingChannelTest
{
    @Test
    public void headsAreNamedAndSelectionCopiesTheirTables()
    {
        Sx1cDevice device = new Sx1cDevice("SX-1C 5");
        assertEquals("SX-1CA 5", device.primary.modelCode);
        assertEquals("SX-1CB 5", device.secondary.modelCode);
        assertSame(device.primary.scanParams, device.scanParams);

        device.selectChannel(1);
        assertSame(device.secondary, device.active);
        assertSame(device.secondary.scanParams, device.scanParams);
        assertSame(device.secondary.tableParams, device.tableParams);
        assertEquals("SX-1CB", device.getType());

        Sx1cDevice other = new Sx1cDevice("SX-1CS 5");
        assertNull("another model gets no heads", other.primary);
        assertEquals("SX-1CS", other.getLabel());

        ScanMode state = new Sx1cssProbe("SX-1CSS 2").buildSnapshot();
        assertTrue("an elastography device's state has its own connection", state.connection instanceof ProbeConnection);
    }

    @Test
    public void duplicateKeepsBothSelections()
    {
        ProbeSx8ct device = new ProbeSx8ct("SX-8CT 3");
        ((Sx8Part) device.primary).selectChannel(1);
        device.selectChannel(0);
        ProbeSx8ct copy = (ProbeSx8ct) device.duplicate();
        assertEquals(1, ((Sx8Part) copy.primary).selector);
        assertEquals("SX-8CTA_PAON", copy.getType());
    }
}
