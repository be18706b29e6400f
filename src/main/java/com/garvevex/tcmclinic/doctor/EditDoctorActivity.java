/*
 * Hosts a DoctorFragment for the doctor whose id arrives in the "doctor_id" extra; the doctor is
 * loaded through DoctorDao in onCreate. As the fragment's RefreshListener, it passes that doctor
 * to the fragment once the fragment's views exist. Pressing back and confirming deletion both
 * finish with RESULT_OK, which lets a launching list reload. Deleting removes the doctor and then
 * the appointments and visits keyed by the doctor's id.
 */
package com.garvevex.tcmclinic.doctor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garvevex.tcmclinic.R;
import com.garvevex.tcmclinic.appointment.AppointmentDatabase;
import com.garvevex.tcmclinic.visit.VisitDao;

public class EditDoctorActivity extends AppCompatActivity implements DoctorFragment.RefreshListener {

    private Context context;

    private Doctor doctor;

    @Override
    public void refresh() {
        // Called from the fragment's onViewCreated, which runs after onCreate has loaded the
        // doctor, so the doctor is already available here.
        DoctorFragment frag = (DoctorFragment) getSupportFragmentManager().findFragmentById(R.id.frag_doctor);
        if (frag != null)
            frag.setDoctor(doctor);
    }

    @Override
    public void onBackPressed() {
        // Back always reports RESULT_OK, so the caller reloads after any edit the fragment saved.
        setResult(Activity.RESULT_OK, getIntent());
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_doctor);
        setTitle(R.string.title_doctor);
        context = this;
        // A missing extra gives id 0, which is passed to getDoctorById unchanged.
        long doctorId = getIntent().getLongExtra("doctor_id", 0);
        doctor = DoctorDao.getInstance().getDoctorById(doctorId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_doctor, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_delete) {
            // Deletion happens only after the user confirms with the positive button; the negative
            // button just closes the dialog.
            AlertDialog dialog = new AlertDialog.Builder(context).create();
            dialog.setTitle(getText(R.string.title_confirm));
            dialog.setMessage(getText(R.string.text_confirm_delete_doctor));
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.button_continue),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            deleteDoctor();
                            // Reported as OK so the launching list reloads without the deleted
                            // doctor before this screen closes.
                            setResult(Activity.RESULT_OK, getIntent());
                            finish();
                        }
                    });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.button_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
            dialog.show();
        }

        return super.onOptionsItemSelected(item);
    }

    private void deleteDoctor() {
        // The doctor row is removed first, then the appointments and visits tied to the same id.
        DoctorDao.getInstance().delete(doctor.id);

        AppointmentDatabase.getInstance().deleteByDoctorId(doctor.id);
        VisitDao.getInstance().deleteByDoctorId(doctor.id);

        Toast.makeText(context, context.getResources().getText(R.string.text_doctor_data_deleted),
                Toast.LENGTH_LONG).show();
    }
}
