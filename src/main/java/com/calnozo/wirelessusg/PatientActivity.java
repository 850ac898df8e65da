package com.calnozo.wirelessusg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import java.util.Date;

/**
 * The patient form. MainActivity starts it for result (10004) with the current patient in extra
 * "Patient"; Save returns the edited Device in the same extra with RESULT_OK, Cancel or Back return
 * RESULT_CANCELED and leave the patient as it was.
 */
public class PatientActivity extends Activity {

    private static final String DATE_FORMAT = "yyyy-MM-dd";

    private Device patient;
    private EditText nameInput;
    private EditText idInput;
    private RadioButton maleButton;
    private RadioButton femaleButton;
    private EditText birthInput;
    private EditText lmpInput;
    private EditText hospitalInput;
    private EditText orderedByInput;
    private EditText workOrderInput;
    private EditText areaInput;
    private EditText deviceInput;
    private EditText probeInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.patient_form);
        setTitle(R.string.patient_title);

        patient = (Device) getIntent().getSerializableExtra("Patient");
        if (patient == null)
            patient = new Device();

        nameInput = findViewById(R.id.patientNameInput);
        idInput = findViewById(R.id.patientIdInput);
        maleButton = findViewById(R.id.patientMale);
        femaleButton = findViewById(R.id.patientFemale);
        birthInput = findViewById(R.id.patientBirthInput);
        lmpInput = findViewById(R.id.patientLmpInput);
        hospitalInput = findViewById(R.id.patientHospitalInput);
        orderedByInput = findViewById(R.id.patientOrderedByInput);
        workOrderInput = findViewById(R.id.patientWorkOrderInput);
        areaInput = findViewById(R.id.patientAreaInput);
        deviceInput = findViewById(R.id.patientDeviceInput);
        probeInput = findViewById(R.id.patientProbeInput);

        // Device keeps the birth date in lmpDate (getDob) and the LMP in dob.
        nameInput.setText(patient.getName());
        idInput.setText(patient.getPatientId());
        // 1 is male, anything else female, as MainActivity shows it
        maleButton.setChecked(patient.getSex() == 1);
        femaleButton.setChecked(patient.getSex() != 1);
        birthInput.setText(patient.formatDate(patient.getDob(), DATE_FORMAT));
        lmpInput.setText(patient.formatDate(patient.dob, DATE_FORMAT));
        hospitalInput.setText(patient.hospital);
        orderedByInput.setText(patient.getOrderedBy());
        workOrderInput.setText(patient.getWorkOrder());
        areaInput.setText(patient.getArea());
        deviceInput.setText(patient.device);
        probeInput.setText(patient.probe);

        findViewById(R.id.patientSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        findViewById(R.id.patientCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /** A date that does not parse marks its field and keeps the form open. An empty one is today. */
    private void save() {
        Date birth = patient.parseDate(birthInput.getText().toString().trim(), DATE_FORMAT);
        if (birth == null) {
            birthInput.setError(getString(R.string.patient_date_error));
            return;
        }
        Date lmp = patient.parseDate(lmpInput.getText().toString().trim(), DATE_FORMAT);
        if (lmp == null) {
            lmpInput.setError(getString(R.string.patient_date_error));
            return;
        }

        patient.setName(nameInput.getText().toString());
        patient.setPatientId(idInput.getText().toString());
        patient.setSex(maleButton.isChecked() ? 1 : 0);
        patient.setDob(birth);
        patient.dob = lmp;
        patient.hospital = hospitalInput.getText().toString();
        patient.setOrderedBy(orderedByInput.getText().toString());
        patient.setWorkOrder(workOrderInput.getText().toString());
        patient.setArea(areaInput.getText().toString());
        patient.setDevice(deviceInput.getText().toString());
        patient.setProbe(probeInput.getText().toString());

        Intent data = new Intent();
        data.putExtra("Patient", patient);
        setResult(RESULT_OK, data);
        finish();
    }
}
