// Stand-in for dcm4che's org.dcm4che3.data.Attributes (dcm4che is not served by a registry here):
// a DICOM data set held as tag -> value bytes (as read from the wire or a file) or tag -> Sequence.
// Text is read as UTF-8, which covers the default repertoire and ISO_IR 192.
package org.dcm4che3.data;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Attributes
{
    private final Map<Integer, Object> values = new HashMap<>();

    /**
     * The first value of the element as text, without its padding; "" for an element that is present
     * but empty, null for one that is absent or a sequence.
     */
    public String getString(int tag)
    {
        Object v = values.get(tag);
        if (!(v instanceof byte[]))
            return null;
        String s = new String((byte[]) v, StandardCharsets.UTF_8);
        int end = s.indexOf('\\');
        return (end < 0 ? s : s.substring(0, end)).trim();
    }

    /** The element's text as getString(tag) reads it, or defVal where that is null. */
    public String getString(int tag, String defVal)
    {
        String s = getString(tag);
        return s == null ? defVal : s;
    }

    /** A US or UL value (little endian), or defVal when the element is absent or of another size. */
    public int getInt(int tag, int defVal)
    {
        Object v = values.get(tag);
        if (!(v instanceof byte[]))
            return defVal;
        byte[] b = (byte[]) v;
        if (b.length == 2)
            return (b[0] & 0xFF) | (b[1] & 0xFF) << 8;
        if (b.length == 4)
            return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
        return defVal;
    }

    public Sequence getSequence(int tag)
    {
        Object v = values.get(tag);
        return v instanceof Sequence ? (Sequence) v : null;
    }

    public Sequence newSequence(int tag, int initialCapacity)
    {
        Sequence seq = new Sequence(initialCapacity);
        values.put(tag, seq);
        return seq;
    }

    public void setBytes(int tag, byte[] value)
    {
        values.put(tag, value);
    }
}
