package dicom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Worklist queries against dcmtk's wlmscpfs and sends to its storescp, each started on a free port. */
@RunWith(RobolectricTestRunner.class)
public class DicomClientTest {

    static final String ENTRY = "(0008,0050) SH [A100]\n(0008,0090) PN [Ref^Doc]\n(0010,0010) PN [Doe^Jane]\n"
            + "(0010,0020) LO [P123]\n(0010,0030) DA [19800101]\n(0010,0040) CS [F]\n(0020,000d) UI [1.2.3.4.5]\n"
            + "(0032,1032) PN [Req^Doc]\n(0032,1060) LO [Abdomen scan]\n(0040,0100) SQ\n(fffe,e000) -\n"
            + "(0008,0060) CS [US]\n(0040,0001) AE [USG]\n(0040,0002) DA [20240105]\n(0040,0003) TM [0900]\n"
            + "(0040,0006) PN [Perf^Doc]\n(0040,0007) LO [Abdomen]\n(0040,0009) SH [SPS1]\n(0040,0010) SH [ROOM1]\n"
            + "(0040,0011) SH\n(fffe,e00d) -\n(fffe,e0dd) -\n(0040,1001) SH [RP1]\n";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Attributes> results = new ArrayList<>();
    private Exception error;
    private final DicomListener listener = new DicomListener() {
        @Override
        public void onResult(Attributes dicom) {
            results.add(dicom);
        }

        @Override
        public void onError(Exception ex) {
            error = ex;
        }
    };

    @Test
    public void worklistQueryReturnsTheServedEntryThroughItsFilters() throws Exception {
        File db = new File("target/wlm/WLM");
        db.mkdirs();
        new File(db, "lockfile").createNewFile();
        dump2dcm(ENTRY, new File(db, "entry.wl"));
        int port = freePort();
        Process scp = start(port, "wlmscpfs", "-dfp", db.getParent(), String.valueOf(port));
        try {
            DicomClient.queryWorklist(context, "127.0.0.1", port, "WLM", "USG", "", "", "", "", "", listener);
            assertNull(error);
            assertEquals(2, results.size());
            assertEquals("Doe^Jane", results.get(0).getString(Tag.PatientName));
            assertEquals("SPS1", results.get(0).getSequence(Tag.ScheduledProcedureStepSequence).get(0).getString(0x00400009));
            assertNull(results.get(1));

            results.clear();
            DicomClient.queryWorklist(context, "127.0.0.1", port, "WLM", "USG", "Doe", "P123", "2024-01-01", "2024-01-31", "Perf", listener);
            assertEquals("P123", results.get(0).getString(Tag.PatientID));

            results.clear();
            DicomClient.queryWorklist(context, "127.0.0.1", port, "WLM", "USG", "", "", "20240106", "", "", listener);
            assertEquals(1, results.size());
            assertNull(error);
        } finally {
            scp.destroy();
        }
        DicomClient.queryWorklist(context, "127.0.0.1", port, "WLM", "USG", "", "", "", "", "", listener);
        assertNotNull(error);
    }

    @Test
    public void storeSendsTheFileToStorescp() throws Exception {
        File dir = new File(context.getExternalFilesDir(null), "dcm");
        dir.mkdirs();
        dump2dcm("(0008,0016) UI [1.2.840.10008.5.1.4.1.1.7]\n(0008,0018) UI [1.2.3.4.6]\n(0010,0010) PN [Doe^Jane]\n",
                new File(dir, "a_b_c_d.dcm"));
        File received = Files.createTempDirectory(new File("target").toPath(), "storescp").toFile();
        int port = freePort();
        Process scp = start(port, "storescp", "-od", received.getPath(), String.valueOf(port));
        try {
            assertTrue(DicomClient.store(context, "127.0.0.1", port, "STORESCP", "USG", "a_b_c_d.dcm"));
            assertEquals(1, received.list().length);
            assertFalse(DicomClient.store(context, "127.0.0.1", port, "STORESCP", "USG", "missing.dcm"));
        } finally {
            scp.destroy();
        }
    }

    public static void dump2dcm(String dump, File out) throws Exception {
        File text = new File("target", out.getName() + ".dump");
        Files.write(text.toPath(), dump.getBytes());
        assertEquals(0, new ProcessBuilder("dump2dcm", text.getPath(), out.getPath()).inheritIO().start().waitFor());
    }

    public static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Starts a dcmtk tool and waits until it listens on port. */
    public static Process start(int port, String... command) throws Exception {
        Process p = new ProcessBuilder(command).inheritIO().start();
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return p;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        p.destroy();
        throw new AssertionError(command[0] + " did not start");
    }
}
