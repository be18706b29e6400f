/*
 * Edits one stored appointment, identified by the "appointment_index" extra, through the
 * AppointmentFragment in its layout. onCreate only records the index; the appointment is loaded
 * when the fragment calls onReady, so nothing is shown until the fragment signals readiness.
 * Leaving with a change, or deleting, sets RESULT_OK on the returned intent, which
 * ViewAppointmentsActivity uses as its cue to reload the list.
 */
package com.garvevex.tcmclinic.appointment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.garvevex.tcmclinic.R;
import androidx.appcompat.app.AppCompatActivity;

public class EditAppointmentActivity extends AppCompatActivity
    implements AppointmentFragment.ReadyListener {

    private Context context;
    /**
     * Falls back to 0 when the extra is missing; no row has _Index 0, since AUTOINCREMENT starts
     * at 1, so getById then returns null and the fragment receives null.
     */
    private long appointmentIndex;
    private AppointmentFragment fragment;

    /**
     * Appointment Fragment is ready.
     *
     * Retrieves the appointment to edit and initializes the fragment with it.
     */
    @Override
    public void onReady() {
        // The row is fetched fresh from the database rather than passed in, so the fragment sees
        // the stored state.
        Appointment appointment = AppointmentDatabase.getInstance().getById(appointmentIndex);
        fragment = (AppointmentFragment) getSupportFragmentManager().findFragmentById(R.id.frag_appointment);
        if (fragment != null)
            fragment.setAppointment(appointment);
    }

    @Override
    public void onBackPressed() {
        // A true result from validateInput ends the back press here and leaves the activity open.
        if (fragment.validateInput())
            return;

        // RESULT_OK is set only when the fragment reports a change, so the caller reloads only
        // then.
        if (fragment.hasChanged())
            setResult(Activity.RESULT_OK, getIntent());

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_appointment);
        setTitle(R.string.title_appointment);

        context = this;
        Intent intent = getIntent();
        appointmentIndex = intent.getLongExtra("appointment_index", 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit_appointment, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Deletion waits for confirmation. On continue, the row is removed, RESULT_OK is set so
        // the caller reloads, and the activity finishes; cancel only closes the dialog.
        if (id == R.id.action_delete) {
            final AlertDialog confirmationDialog = new AlertDialog.Builder(context).create();
            confirmationDialog.setTitle(getText(R.string.title_confirm));
            confirmationDialog.setMessage(getText(R.string.text_confirm_delete_appointment));
            confirmationDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                    getText(R.string.button_continue), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            AppointmentDatabase.getInstance().deleteById(appointmentIndex);

                            setResult(Activity.RESULT_OK, getIntent());
                            finish();
                        }
                    });
            confirmationDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                    getText(R.string.button_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
            confirmationDialog.show();
        }
        else if (id == R.id.action_patient_profile) {
            // Handed to the fragment, which holds the appointment being edited.
            fragment.openPatientProfile();
        }

        return super.onOptionsItemSelected(item);
    }
}
