package dicom;

import org.dcm4che3.data.Attributes;

/** Receives the answers of DicomClient.queryWorklist. */
public interface DicomListener {

    /** Called once for each worklist entry, then once with null when the query has finished. */
    void onResult(Attributes dicom);

    void onError(Exception ex);
}
