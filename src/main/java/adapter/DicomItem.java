package adapter;

import org.dcm4che3.data.Attributes;

/** One worklist entry of a query, as listed in the worklist tab. */
public class DicomItem {
    public Attributes attributes;
    public boolean selected;
}
