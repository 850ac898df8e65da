package com.calnozo.wirelessusg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PatientActivityTest {

    // MainActivity's patientButton: extra "Patient", request 10004; its onActivityResult reads the same extra.
    private ActivityController<PatientActivity> open(Device patient) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PatientActivity.class);
        intent.putExtra("Patient", patient);
        return Robolectric.buildActivity(PatientActivity.class, intent).setup();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void savedFormReturnsThePatient() {
        Device start = new Device();
        start.setName("Old");
        PatientActivity a = open(start).get();
        assertEquals("Old", ((EditText) a.findViewById(R.id.patientNameInput)).getText().toString());

        type(a, R.id.patientNameInput, "Doe^Jane");
        type(a, R.id.patientIdInput, "P-17");
        a.findViewById(R.id.patientMale).performClick();
        type(a, R.id.patientBirthInput, "1990-04-02");
        type(a, R.id.patientLmpInput, "2024-01-15");
        type(a, R.id.patientHospitalInput, "General");
        type(a, R.id.patientOrderedByInput, "Dr. Who");
        type(a, R.id.patientDeviceInput, "X1");
        a.findViewById(R.id.patientSave).performClick();

        ShadowActivity shadow = Shadows.shadowOf(a);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Device p = (Device) shadow.getResultIntent().getSerializableExtra("Patient");
        assertNotNull(p);
        assertEquals("Doe^Jane", p.getName());
        assertEquals("P-17", p.getPatientId());
        assertEquals(1, p.getSex());
        assertEquals("1990-04-02", p.formatDate(p.getDob(), "yyyy-MM-dd"));
        assertEquals("2024-01-15", p.formatDate(p.dob, "yyyy-MM-dd"));
        assertEquals("General", p.hospital);
        assertEquals("Dr. Who", p.getOrderedBy());
        assertTrue(p.showDevice);
    }

    @Test
    public void unreadableDateKeepsTheFormOpen() {
        PatientActivity a = open(new Device()).get();
        type(a, R.id.patientBirthInput, "1990-13-45");
        a.findViewById(R.id.patientSave).performClick();
        assertFalse(a.isFinishing());
        assertNotNull(((EditText) a.findViewById(R.id.patientBirthInput)).getError());
    }
}
