/*
 * Hosts the patient profile fragment declared in its layout and supplies that fragment's patient
 * when asked. When the fragment calls refresh() after building its views, the activity reads
 * "patient_id" from its intent (0 if absent), looks the patient up in PatientDao and passes the
 * result to the fragment, provided the fragment is found by its layout id.
 */
package com.garvevex.tcmclinic.patient;

import android.content.Intent;
import android.os.Bundle;

import com.garvevex.tcmclinic.R;
import androidx.appcompat.app.AppCompatActivity;

public class EditPatientProfileActivity extends AppCompatActivity implements PatientProfileFragment.PatientRefreshListener {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_edit_patient_profile);
    setTitle(R.string.title_patient);
  }

  @Override
  public void refresh() {
    Intent intent = getIntent();
    long patientId = intent.getLongExtra("patient_id", 0);
    Patient patient = PatientDao.getInstance().findPatientById(patientId);
    PatientProfileFragment fragment = (PatientProfileFragment) getSupportFragmentManager()
        .findFragmentById(R.id.frag_patient_profile);
    if (fragment != null) {
      fragment.setPatient(patient);
    }
  }
}
