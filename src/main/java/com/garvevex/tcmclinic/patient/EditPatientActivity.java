/*
 * Shows one patient's record in tabbed pages and lets the user delete that patient. onCreate reads
 * the patient id from the launching intent and gives it to the pager adapter, whose pages are then
 * linked to the tab strip. Leaving with Back and confirming a delete both set RESULT_OK with the
 * original intent, which the patient list uses as its cue to reload. Deleting removes the patient
 * row, then the appointments, visits and attachments stored under the same id.
 */
package com.garvevex.tcmclinic.patient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.garvevex.tcmclinic.R;
import com.garvevex.tcmclinic.appointment.AppointmentDatabase;
import com.garvevex.tcmclinic.attachment.AttachmentDao;
import com.garvevex.tcmclinic.visit.VisitDao;
import androidx.appcompat.app.AppCompatActivity;

public class EditPatientActivity extends AppCompatActivity {

  private Context context;
  /**
   * Taken from the "patient_id" extra; it is 0 when the extra is absent.
   */
  private long patientId;

  @Override
  public void onBackPressed() {
    // Reports RESULT_OK even when nothing was edited, so the launching list reloads on every Back.
    // setResult must run before super finishes the activity.
    setResult(Activity.RESULT_OK, getIntent());
    super.onBackPressed();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_edit_patient);
    setTitle(R.string.title_patient);
    context = this;

    Intent intent = getIntent();
    patientId = intent.getLongExtra("patient_id", 0);

    ViewPager viewPager = findViewById(R.id.viewpager);
    PatientPagerAdapter adapter = new PatientPagerAdapter(getSupportFragmentManager(), this);
    adapter.setPatientId(patientId);
    viewPager.setAdapter(adapter);

    TabLayout tabLayout = findViewById(R.id.sliding_tabs);
    tabLayout.setupWithViewPager(viewPager);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_edit_patient, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    // The dialog does not block: this method returns right after show(), and the deletion happens
    // only when the positive button is pressed.
    if (id == R.id.action_delete) {
      AlertDialog dialog = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth)
          .create();

      dialog.setTitle(getText(R.string.title_confirm));
      dialog.setMessage(getText(R.string.text_confirm_delete_patient));
      dialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.button_continue),
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
              deletePatientData();
              // Set before finish() so the result reaches whoever launched this screen for a
              // result.
              setResult(Activity.RESULT_OK, getIntent());
              finish();
            }
          });
      dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.button_cancel),
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          });

      dialog.show();
    }

    return super.onOptionsItemSelected(item);
  }

  private void deletePatientData() {
    // Each store is cleared by the same id, starting with the patient row. Nothing here checks
    // whether a call actually removed anything before the toast is shown.
    PatientDao.getInstance().deletePatient(patientId);
    AppointmentDatabase.getInstance().deleteByPatientId(patientId);
    VisitDao.getInstance().deleteByPatientId(patientId);
    AttachmentDao.getInstance().deleteByPatientId(patientId);
    Toast.makeText(context, context.getResources().getText(R.string.text_patient_data_deleted), Toast.LENGTH_LONG).show();
  }
}
