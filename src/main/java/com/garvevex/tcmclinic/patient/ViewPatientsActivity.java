/*
 * Lists all patients and is the entry point for opening, adding and searching them. PatientDao
 * fills the patients list, and the adapter is built on that same list, so a reload refills it and
 * notifies the adapter. Patient screens are opened through editLauncher. A RESULT_OK coming back,
 * which EditPatientActivity sets on Back and after a delete, triggers a reload. The add button
 * collects a name and phone in a dialog, rejects a duplicate, inserts the patient and opens the
 * new record.
 */
package com.garvevex.tcmclinic.patient;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.garvevex.tcmclinic.MyApplication;
import com.garvevex.tcmclinic.R;
import androidx.appcompat.app.AppCompatActivity;
import common.PatientFormDialog;
import androidx.activity.result.contract.ActivityResultContracts;
import adapter.PatientListAdapter;

import java.util.ArrayList;

public class ViewPatientsActivity extends AppCompatActivity {

  private Context context;
  /**
   * One instance for the life of the activity. reloadPatients refills it instead of replacing it,
   * which keeps the adapter bound to it.
   */
  private ArrayList<Patient> patients;
  private ArrayAdapter<Patient> adapter;

  private final ActivityResultLauncher<Intent> editLauncher = registerForActivityResult(
      new ActivityResultContracts.StartActivityForResult(),
      this::onEditResult);

  private void onEditResult(ActivityResult activityResult) {
    if (activityResult.getResultCode() == Activity.RESULT_OK) {
      reloadPatients();
    }
  }

  private void reloadPatients() {
    PatientDao.getInstance().loadAllPatients(patients);
    // Needed because the list was changed in place, behind the adapter's back.
    adapter.notifyDataSetChanged();
  }

  private void openPatient(long patientId) {
    Intent intent = new Intent(context, EditPatientActivity.class);
    intent.putExtra("patient_id", patientId);
    // Launched for a result so that onEditResult can reload the list when the patient screen
    // closes.
    editLauncher.launch(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_view_patients);
    setTitle(R.string.title_patients);

    context = this;
    patients = new ArrayList<>();
    PatientDao.getInstance().loadAllPatients(patients);

    ListView patientListView = findViewById(R.id.lv_patients);
    adapter = new PatientListAdapter(context, patients);
    patientListView.setAdapter(adapter);
    patientListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Patient patient = (Patient) patientListView.getItemAtPosition(position);
        openPatient(patient.id);
      }
    });

    FloatingActionButton addButton = findViewById(R.id.fab_add);
    addButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Adding is refused when isBusy() returns false and hasAtLeastFivePatients() returns true;
        // in every other case the dialog opens.
        if (!MyApplication.getInstance().isBusy() && PatientDao.getInstance().hasAtLeastFivePatients()) {
          Toast.makeText(context,
              getText(R.string.text_over_patient_limit),
              Toast.LENGTH_LONG).show();
          return;
        }

        final PatientFormDialog dialog = new PatientFormDialog(context,
            getString(R.string.title_add_patient),
            false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialogInterface) {
            // No patient is created unless the user confirmed the dialog.
            if (!dialog.isConfirmed()) {
              return;
            }

            String firstName = dialog.getGivenName();
            String lastName = dialog.getFamilyName();
            String phone = dialog.getPhone();
            Patient patient = new Patient(firstName, lastName, phone);

            // A stored patient matching all three values blocks the insert and shows a warning
            // instead.
            Patient duplicated = PatientDao.getInstance().findPatientByNameAndPhone(firstName,
                lastName,
                phone);
            if (duplicated != null) {
              Toast.makeText(context,
                  getText(R.string.warning_patient_existed),
                  Toast.LENGTH_SHORT).show();
              return;
            }

            long patientId = PatientDao.getInstance().insertPatient(patient);
            // A return value of -1 marks a failed insert. Otherwise the new id opens the patient
            // screen, and returning from that screen reloads the list so the new row appears.
            if (patientId != -1) {
              openPatient(patientId);
            } else {
              Toast.makeText(context,
                  getText(R.string.error_add_patient_failed),
                  Toast.LENGTH_SHORT).show();
            }
          }
        });
        dialog.show();
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_view_patients, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    if (id == R.id.action_search) {
      // Searching is handled entirely by SearchPatientDialog.
      SearchPatientDialog dialog = new SearchPatientDialog(context);
      dialog.show();
    }

    return super.onOptionsItemSelected(item);
  }
}
