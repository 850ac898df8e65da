package dicom;

/** Counts of one send of the selected DICOM files. */
public class UploadResult {
    public int total;
    public int succeeded;
    public int failed;
}
