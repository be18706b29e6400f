/*
 * Lists every doctor and reloads the list whenever EditDoctorActivity returns RESULT_OK. The
 * doctors list is created once and shared with the adapter, so loadAll refills it in place before
 * the adapter is notified. Tapping a row opens the editor. The add button runs a limit check, a
 * name and phone form, a duplicate check and an insert, and then opens the editor on the new id.
 * The search menu item opens DoctorSearchDialog.
 */
package com.garvevex.tcmclinic.doctor;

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
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.garvevex.tcmclinic.MyApplication;
import com.garvevex.tcmclinic.R;

import java.util.ArrayList;

import common.PatientFormDialog;

public class ViewDoctorsActivity extends AppCompatActivity {

    private Context context;

    /**
     * The same list object is held by the adapter, so it must be refilled rather than replaced.
     */
    private ArrayList<Doctor> doctors;
    private ArrayAdapter<Doctor> adapter;

    private final ActivityResultLauncher<Intent> launcher;

    /**
     * Registered in the constructor so registration happens before the activity starts. Every
     * editor launch goes through this launcher.
     */
    public ViewDoctorsActivity() {
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                this::onEditResult);
    }

    private void onEditResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            reloadDoctors();
        }
    }

    private void reloadDoctors() {
        // Refills the list the adapter already wraps; notifyDataSetChanged then redraws the rows.
        DoctorDao.getInstance().loadAll(doctors);
        adapter.notifyDataSetChanged();
    }

    /**
     * Going through the launcher means that returning from the editor, by back or after a delete,
     * triggers reloadDoctors.
     */
    private void openEditDoctor(long doctorId) {
        Intent intent = new Intent(context, EditDoctorActivity.class);
        intent.putExtra("doctor_id", doctorId);
        launcher.launch(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_doctors);
        setTitle(R.string.title_doctors);
        context = this;

        doctors = new ArrayList<>();
        DoctorDao.getInstance().loadAll(doctors);

        final ListView listView = findViewById(R.id.lv_doctors);
        adapter = new DoctorListAdapter(context, doctors);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                Doctor doctor = (Doctor) listView.getItemAtPosition(index);
                openEditDoctor(doctor.id);
            }
        });

        FloatingActionButton fab = findViewById(R.id.fab_add);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adding is refused when the app is not busy and at least one doctor already
                // exists. When isBusy is true, or no doctor exists yet, the form is shown.
                if (!MyApplication.getInstance().isBusy() && DoctorDao.getInstance().hasEntries()) {
                    Toast.makeText(context, getText(R.string.text_over_doctor_limit), Toast.LENGTH_LONG).show();
                } else {
                    final PatientFormDialog dialog =
                            new PatientFormDialog(context, getString(R.string.title_add_doctor), false);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            if (dialog.isConfirmed()) {
                                String firstName = dialog.getGivenName();
                                String lastName = dialog.getFamilyName();
                                String phone = dialog.getPhone();
                                // Built before the duplicate check and discarded if a match is
                                // found.
                                Doctor doctor = new Doctor(firstName, lastName, phone);

                                // A doctor counts as a duplicate only when first name, last name
                                // and phone all match an existing one.
                                if (DoctorDao.getInstance().findDoctor(firstName, lastName, phone) != null) {
                                    Toast.makeText(context, getText(R.string.warning_doctor_existed),
                                            Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                long doctorId = DoctorDao.getInstance().insert(doctor);
                                // An id of -1 is treated as a failed insert. Otherwise the new
                                // doctor opens in the editor, and on return the list reloads to
                                // include it.
                                if (doctorId != -1) {
                                    openEditDoctor(doctorId);
                                } else {
                                    Toast.makeText(context, getText(R.string.error_add_doctor_failed),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
                    dialog.show();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_view_doctors, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_search) {
            // The dialog is only shown here; nothing in this activity reads its result.
            DoctorSearchDialog dialog = new DoctorSearchDialog(context);
            dialog.show();
        }

        return super.onOptionsItemSelected(item);
    }
}
