// Stand-in for dcm4che's org.dcm4che3.data.Sequence (dcm4che is not served by a registry here):
// the items of one sequence element, each a data set of its own.
package org.dcm4che3.data;

import java.util.ArrayList;

public class Sequence extends ArrayList<Attributes>
{
    Sequence(int initialCapacity)
    {
        super(initialCapacity);
    }
}
