package dicom;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.dcm4che3.data.Tag;
import org.dcm4che3.util.UIDUtils;

import com.calnozo.wirelessusg.Device;

/**
 * Writes a snapshot as a DICOM Part 10 file: the 128-byte preamble, "DICM", the file meta information,
 * then an Ultrasound Image (RGB, 8 bits) in explicit VR little endian with the patient and study of the
 * given patient record.
 */
public class DicomExporter {

    static final String US_IMAGE_STORAGE = "1.2.840.10008.5.1.4.1.1.6.1";

    /**
     * The study UID is the patient's study id, or the shared Device.studyUid while that is empty; the
     * series UID is the shared Device.seriesUid. The zoom is kept as the Zoom Factor. Returns false when
     * the file could not be written.
     */
    public static boolean export(Context context, Bitmap bitmap, String path, Device patient, float zoom) {
        String sopInstanceUid = UIDUtils.createUID();
        Date now = new Date();
        String date = new SimpleDateFormat("yyyyMMdd", Locale.US).format(now);
        String time = new SimpleDateFormat("HHmmss", Locale.US).format(now);
        String studyUid = patient.getStudyId().isEmpty() ? Device.studyUid : patient.getStudyId();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgb = new byte[(pixels.length * 3 + 1) & ~1];
        for (int i = 0; i < pixels.length; i++) {
            rgb[i * 3] = (byte) (pixels[i] >> 16);
            rgb[i * 3 + 1] = (byte) (pixels[i] >> 8);
            rgb[i * 3 + 2] = (byte) pixels[i];
        }

        ByteArrayOutputStream meta = new ByteArrayOutputStream();
        DicomIO.put(meta, 0x00020001, "OB", new byte[]{0, 1}, true);
        DicomIO.put(meta, 0x00020002, "UI", DicomIO.text(US_IMAGE_STORAGE, "UI"), true);
        DicomIO.put(meta, 0x00020003, "UI", DicomIO.text(sopInstanceUid, "UI"), true);
        DicomIO.put(meta, 0x00020010, "UI", DicomIO.text(DicomIO.EXPLICIT_LE, "UI"), true);
        DicomIO.put(meta, 0x00020012, "UI", DicomIO.text(DicomIO.IMPLEMENTATION_UID, "UI"), true);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[128], 0, 128);
        out.write('D');
        out.write('I');
        out.write('C');
        out.write('M');
        DicomIO.put(out, 0x00020000, "UL", DicomIO.ul(meta.size()), true);
        out.write(meta.toByteArray(), 0, meta.size());
        put(out, Tag.SpecificCharacterSet, "CS", "ISO_IR 192");
        put(out, Tag.ImageType, "CS", "ORIGINAL\\PRIMARY");
        put(out, Tag.SOPClassUID, "UI", US_IMAGE_STORAGE);
        put(out, Tag.SOPInstanceUID, "UI", sopInstanceUid);
        put(out, Tag.StudyDate, "DA", date);
        put(out, Tag.ContentDate, "DA", date);
        put(out, Tag.StudyTime, "TM", time);
        put(out, Tag.ContentTime, "TM", time);
        put(out, Tag.AccessionNumber, "SH", patient.getWorkOrder());
        put(out, Tag.Modality, "CS", patient.getModality());
        put(out, Tag.InstitutionName, "LO", patient.hospital);
        put(out, Tag.ReferringPhysicianName, "PN", patient.getOrderedBy());
        put(out, Tag.ManufacturerModelName, "LO", patient.device);
        put(out, Tag.PatientName, "PN", patient.getName());
        put(out, Tag.PatientID, "LO", patient.getPatientId());
        put(out, Tag.PatientBirthDate, "DA", patient.getDob() == null ? "" : new SimpleDateFormat("yyyyMMdd", Locale.US).format(patient.getDob()));
        // MainActivity shows every sex value other than 1 as female.
        put(out, Tag.PatientSex, "CS", patient.getSex() == 1 ? "M" : "F");
        put(out, Tag.BodyPartExamined, "CS", patient.getArea());
        put(out, Tag.TransducerData, "LO", patient.probe);
        put(out, Tag.StudyInstanceUID, "UI", studyUid);
        put(out, Tag.SeriesInstanceUID, "UI", Device.seriesUid);
        put(out, Tag.StudyID, "SH", "");
        put(out, Tag.SeriesNumber, "IS", "1");
        put(out, Tag.InstanceNumber, "IS", "1");
        put(out, Tag.PatientOrientation, "CS", "");
        DicomIO.put(out, Tag.SamplesPerPixel, "US", DicomIO.us(3), true);
        put(out, Tag.PhotometricInterpretation, "CS", "RGB");
        DicomIO.put(out, Tag.PlanarConfiguration, "US", DicomIO.us(0), true);
        DicomIO.put(out, Tag.Rows, "US", DicomIO.us(height), true);
        DicomIO.put(out, Tag.Columns, "US", DicomIO.us(width), true);
        put(out, Tag.ZoomFactor, "DS", zoom + "\\" + zoom);
        DicomIO.put(out, Tag.BitsAllocated, "US", DicomIO.us(8), true);
        DicomIO.put(out, Tag.BitsStored, "US", DicomIO.us(8), true);
        DicomIO.put(out, Tag.HighBit, "US", DicomIO.us(7), true);
        DicomIO.put(out, Tag.PixelRepresentation, "US", DicomIO.us(0), true);
        DicomIO.put(out, Tag.PixelData, "OB", rgb, true);

        try (FileOutputStream file = new FileOutputStream(path)) {
            out.writeTo(file);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void put(ByteArrayOutputStream out, int tag, String vr, String value) {
        DicomIO.put(out, tag, vr, DicomIO.text(value, vr), true);
    }
}
