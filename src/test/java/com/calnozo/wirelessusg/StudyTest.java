package com.calnozo.wirelessusg;

import static dicom.DicomClientTest.dump2dcm;
import static dicom.DicomClientTest.freePort;
import static dicom.DicomClientTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.settings.ResourceIds;
import app.settings.StudyConfig;
import base.R;

/** Patient entry, the DICOM worklist, the local study files and their upload, the PACS settings, and their error paths. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StudyTest {

    /** The patient form, opened by the patient button, saved with this name and id; MainActivity gets its result. */
    static void enterPatient(MainScreen s, String name, String id) {
        s.click(ResourceIds.patientButton);
        ShadowActivity.IntentForResult started = shadowOf(s.main).getNextStartedActivityForResult();
        assertEquals(10004, started.requestCode);
        PatientActivity form = Robolectric.buildActivity(PatientActivity.class, started.intent).setup().get();
        ((EditText) form.findViewById(R.id.patientNameInput)).setText(name);
        ((EditText) form.findViewById(R.id.patientIdInput)).setText(id);
        form.findViewById(R.id.patientSave).performClick();
        shadowOf(s.main).receiveResult(started.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
    }

    static View openWorklist(MainScreen s) {
        s.click(ResourceIds.worklistButton);
        return MainScreen.popup();
    }

    @Test
    public void patientFormReturnsThePatientTheScreenShows() throws Exception {
        try (MainScreen s = new MainScreen("", null)) {
            enterPatient(s, "Doe^Jane", "P-17");
            assertEquals("Name: Doe^Jane", ((TextView) s.view(R.id.m5)).getText().toString());
            assertEquals("ID: P-17", ((TextView) s.view(R.id.h5)).getText().toString());
            assertEquals("Doe^Jane", MainActivity.selectedName);
        }
    }

    @Test
    public void emptyPatientNameLeavesTheNameOutOfTheSavedFiles() throws Exception {
        try (MainScreen s = new MainScreen("", null)) {
            enterPatient(s, "", "P-18");
            assertEquals("Name: ", ((TextView) s.view(R.id.m5)).getText().toString());
            s.click(ResourceIds.snapshotButton);
            String name = shadowOf(s.main.getContentResolver()).getInsertStatements().get(0).getContentValues()
                    .getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
            assertTrue(name, name.matches("\\d{14}_P-18__\\.jpg"));
            assertTrue(new File(new File(s.main.getExternalFilesDir(null), "dcm"), name.replace(".jpg", ".dcm")).exists());
        }
    }

    @Test
    public void worklistQueryFillsThePatientFromTheChosenEntry() throws Exception {
        File db = new File("target/wlm-main/WLM");
        db.mkdirs();
        new File(db, "lockfile").createNewFile();
        dump2dcm("(0008,0050) SH [A100]\n(0008,0090) PN [Ref^Doc]\n(0010,0010) PN [Doe^Jane]\n(0010,0020) LO [P123]\n"
                + "(0010,0030) DA [19800101]\n(0010,0040) CS [F]\n(0020,000d) UI [1.2.3.4.5]\n(0032,1032) PN [Req^Doc]\n"
                + "(0032,1060) LO [Abdomen scan]\n(0040,0100) SQ\n(fffe,e000) -\n(0008,0060) CS [US]\n(0040,0001) AE [USG]\n"
                + "(0040,0002) DA [20240105]\n(0040,0003) TM [0900]\n(0040,0006) PN [Perf^Doc]\n(0040,0007) LO [Abdomen]\n"
                + "(0040,0009) SH [SPS1]\n(0040,0010) SH [ROOM1]\n(0040,0011) SH\n(fffe,e00d) -\n(fffe,e0dd) -\n(0040,1001) SH [RP1]\n", new File(db, "entry.wl"));
        int port = freePort();
        Process scp = start(port, "wlmscpfs", "-dfp", db.getParent(), String.valueOf(port));
        try (MainScreen s = new MainScreen("", null)) {
            StudyConfig.setWorklistHost("127.0.0.1");
            StudyConfig.setWorklistPort(String.valueOf(port));
            StudyConfig.setWorklistAeTitle("WLM");
            StudyConfig.setLocalAeTitle("USG");
            View popup = openWorklist(s);
            popup.findViewById(ResourceIds.queryButton).performClick();
            ListView list = popup.findViewById(ResourceIds.worklistList);
            s.await("the worklist entry", () -> list.getAdapter().getCount() == 1);
            shadowOf(list).performItemClick(0);
            popup.findViewById(ResourceIds.viewButton).performClick();
            MainScreen.popup().findViewById(ResourceIds.worklist_confirm).performClick();
            assertEquals("Doe^Jane", s.main.patientInfo.getName());
            assertEquals("P123", s.main.patientInfo.getPatientId());
            assertEquals("A100", s.main.patientInfo.getWorkOrder());
        } finally {
            scp.destroy();
        }
    }

    @Test
    public void localFilesAreFilteredAndTheSelectedOnesSent() throws Exception {
        File received = Files.createTempDirectory(new File("target").toPath(), "storescp").toFile();
        int port = freePort();
        Process scp = start(port, "storescp", "-od", received.getPath(), String.valueOf(port));
        try (MainScreen s = new MainScreen("", null)) {
            File dir = new File(s.main.getExternalFilesDir(null), "dcm");
            dir.mkdirs();
            String image = "(0008,0016) UI [1.2.840.10008.5.1.4.1.1.6.1]\n(0008,0018) UI [1.2.3.4.%d]\n(0010,0010) PN [Doe]\n";
            dump2dcm(String.format(image, 1), new File(dir, "20240105120000_P1_Doe_Ref.dcm"));
            dump2dcm(String.format(image, 2), new File(dir, "20230101120000_P2_Roe_Ref.dcm"));
            StudyConfig.setStoreHost("127.0.0.1");
            StudyConfig.setStorePort(String.valueOf(port));
            StudyConfig.setStoreAeTitle("STORESCP");
            StudyConfig.setLocalAeTitle("USG");
            View popup = openWorklist(s);
            popup.findViewById(ResourceIds.localTab).performClick();
            ListView list = popup.findViewById(ResourceIds.worklistList);
            assertEquals(2, list.getAdapter().getCount());
            ((EditText) popup.findViewById(ResourceIds.dateInput)).setText("2024");
            popup.findViewById(ResourceIds.refreshButton).performClick();
            assertEquals(1, list.getAdapter().getCount());
            popup.findViewById(ResourceIds.selectAllLayout).performClick();
            popup.findViewById(ResourceIds.sendButton).performClick();
            s.await("the send's result", () -> ShadowToast.getLatestToast() != null);
            assertEquals("1/1 sent", ShadowToast.getTextOfLatestToast());
            assertEquals(1, received.list().length);

            // an unreachable PACS: nothing listens on its port
            scp.destroy();
            scp.waitFor();
            popup.findViewById(ResourceIds.sendButton).performClick();
            s.await("the failed send's result", () -> "0/1 sent".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            scp.destroy();
        }
    }

    @Test
    public void pacsSettingsPopupSavesToStudyConfigAndItsPingTests() throws Exception {
        try (MainScreen s = new MainScreen("", null)) {
            s.click(ResourceIds.settingsButton);
            MainScreen.popup().findViewById(ResourceIds.pacsButton).performClick();
            View pacs = MainScreen.popup();
            ((EditText) pacs.findViewById(ResourceIds.storeHost)).setText("127.0.0.1");
            ((EditText) pacs.findViewById(ResourceIds.storePort)).setText("11112");
            ((EditText) pacs.findViewById(ResourceIds.worklistAeTitle)).setText("WLM");
            pacs.findViewById(ResourceIds.storeTestButton).performClick();
            s.await("the ping's result", () -> MainScreen.popup().findViewById(ResourceIds.result_text) != null);
            String result = ((TextView) MainScreen.popup().findViewById(ResourceIds.result_text)).getText().toString();
            assertTrue(result, result.contains("packets transmitted"));
            pacs.findViewById(ResourceIds.pacsClose).performClick();
            assertEquals("127.0.0.1", StudyConfig.getStoreHost());
            assertEquals("11112", StudyConfig.getStorePort());
            assertEquals("WLM", StudyConfig.getWorklistAeTitle());
            enterPatient(s, "Doe", "P1");
            assertEquals("Store", ((TextView) pacs.findViewById(ResourceIds.storeTab)).getText().toString());
        }
        // the next start reads them back
        StudyConfig.dcm2Ip = "";
        try (MainScreen again = new MainScreen("", null)) {
            assertEquals("127.0.0.1", StudyConfig.getStoreHost());
        }
    }

    @Test
    public void worklistQueryOfAnUnreachablePacsSaysSo() throws Exception {
        try (MainScreen s = new MainScreen("", null)) {
            StudyConfig.setWorklistHost("127.0.0.1");
            StudyConfig.setWorklistPort(String.valueOf(freePort()));
            StudyConfig.setLocalAeTitle("USG");
            View popup = openWorklist(s);
            popup.findViewById(ResourceIds.queryButton).performClick();
            s.await("the query's error", () -> ShadowToast.getLatestToast() != null);
            ListView list = popup.findViewById(ResourceIds.worklistList);
            assertEquals(0, list.getAdapter().getCount());
        }
    }

    @Test
    public void worklistQueryOfAPacsThatHangsUpSaysSo() throws Exception {
        try (MainScreen s = new MainScreen("", null); ServerSocket pacs = new ServerSocket(0)) {
            // it reads the association request and hangs up without an answer: the reader's EOFException has no message
            new Thread(() -> {
                try (Socket peer = pacs.accept()) {
                    peer.getInputStream().read(new byte[4096]);
                } catch (java.io.IOException e) {
                    // closed
                }
            }).start();
            StudyConfig.setWorklistHost("127.0.0.1");
            StudyConfig.setWorklistPort(String.valueOf(pacs.getLocalPort()));
            StudyConfig.setLocalAeTitle("USG");
            openWorklist(s).findViewById(ResourceIds.queryButton).performClick();
            s.await("the query's error", () -> ShadowToast.getLatestToast() != null);
            assertEquals("java.io.EOFException", ShadowToast.getTextOfLatestToast());
        }
    }
}
