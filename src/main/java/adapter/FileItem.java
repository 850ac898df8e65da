package adapter;

/** One saved DICOM file, as listed in the local tab. */
public class FileItem {
    public String path;
    public boolean selected;
}
