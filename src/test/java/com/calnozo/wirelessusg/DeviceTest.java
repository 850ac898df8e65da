package com.calnozo.wirelessusg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.probe2.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private static final String F = "yyyy-MM-dd HH:mm:ss";

    @Test
    public void savedPatientLoadsBack() {
        AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        Device patient = new Device();
        patient.setName("Doe^Jane");
        patient.setPatientId("P-17");
        patient.setSex(1);
        patient.setDob(new Date(86400000L * 9000));
        patient.dob = new Date(86400000L * 19000 + 3723000L);
        patient.setOrderedBy("Dr. Who");
        patient.setWorkOrder("W1");
        patient.setModality("OB");
        patient.setArea("abdomen");
        patient.hospital = "General";
        patient.setDevice("X1");
        patient.setProbe("C5");
        patient.save();

        Device loaded = new Device();
        loaded.load();
        assertEquals("Doe^Jane", loaded.getName());
        assertEquals("P-17", loaded.getPatientId());
        assertEquals(1, loaded.getSex());
        assertEquals(patient.formatDate(patient.getDob(), F), loaded.formatDate(loaded.getDob(), F));
        assertEquals(patient.formatDate(patient.dob, F), loaded.formatDate(loaded.dob, F));
        assertEquals("Dr. Who", loaded.getOrderedBy());
        assertEquals("W1", loaded.getWorkOrder());
        assertEquals("OB", loaded.getModality());
        assertEquals("abdomen", loaded.getArea());
        assertEquals(patient.getStudyId(), loaded.getStudyId());
        assertEquals("General", loaded.hospital);
        assertEquals("X1", loaded.device);
        assertEquals("C5", loaded.probe);
        assertTrue(loaded.showDevice);
    }
}
