package dicom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.calnozo.wirelessusg.Device;

/** A snapshot's DICOM file, read back by dcmtk's dcmdump. */
@RunWith(RobolectricTestRunner.class)
public class DicomExporterTest {

    @Test
    public void snapshotIsReadBackByDcmdumpWithThePatient() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Device patient = new Device();
        patient.setName("Doe^Jane");
        patient.setPatientId("P123");
        Bitmap bitmap = Bitmap.createBitmap(33, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = new File(context.getExternalFilesDir(null), "snapshot.dcm");
        assertTrue(DicomExporter.export(context, bitmap, file.getPath(), patient, 1.5f));
        Process dcmdump = new ProcessBuilder("dcmdump", "-q", "+P", "PatientName", "+P", "PatientID", "+P", "Columns", file.getPath()).start();
        String out = new String(dcmdump.getInputStream().readAllBytes());
        assertEquals(0, dcmdump.waitFor());
        assertTrue(out, out.contains("[Doe^Jane]") && out.contains("[P123]") && out.contains("US 33"));
    }
}
