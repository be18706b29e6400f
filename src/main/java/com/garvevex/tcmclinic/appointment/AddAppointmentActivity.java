/*
 * Holds an AppointmentFragment in its layout and keeps a handle to it from onReady onward.
 * onBackPressed and the done menu action both use that handle, so they depend on onReady having
 * run first. Done asks the fragment to validate and, when nothing is missing, inserts the
 * fragment's appointment through the AppointmentDatabase singleton before closing. Back checks the
 * fragment for changes and asks before discarding them.
 */
package com.garvevex.tcmclinic.appointment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.garvevex.tcmclinic.R;

/**
 * Creates a new appointment. The fragment calls onReady once its views exist, and only then is
 * the blank record handed to it. Returns RESULT_OK after the insert, so the caller's list reloads.
 */
public class AddAppointmentActivity extends AppCompatActivity
        implements AppointmentFragment.ReadyListener {

    /**
     * Set to this in onCreate and used as the context for the discard dialog.
     */
    private Context context;
    /**
     * Looked up in onReady, not in onCreate, and dereferenced without a null check by
     * onBackPressed and onOptionsItemSelected.
     */
    private AppointmentFragment fragment;

    @Override
    public void onReady() {
        Appointment appointment = new Appointment();
        fragment = (AppointmentFragment) getSupportFragmentManager()
                .findFragmentById(R.id.frag_appointment);
        if (fragment != null)
            fragment.setAppointment(appointment);
    }

    @Override
    public void onBackPressed() {
        // Confirmation is asked only when the form was changed. Otherwise back leaves at once.
        if (fragment.hasChanged()) {
            AlertDialog dialog = new AlertDialog.Builder(context).create();
            dialog.setTitle(getText(R.string.title_warning));
            dialog.setMessage(getText(R.string.warning_confirm_discard_changes));
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getText(R.string.button_yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Closes without inserting, so the blank appointment and its edits are
                            // dropped.
                            finish();
                        }
                    });
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getText(R.string.button_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel only closes the dialog; the form stays open with its edits.
                            dialog.dismiss();
                        }
                    });
            dialog.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_appointment);
        setTitle(R.string.title_add_appointment);
        context = this;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_appointment, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            // validateInput returns true while a required field is missing.
            if (!fragment.validateInput()) {
                AppointmentDatabase.getInstance().insert(fragment.getAppointment());

                // The incoming intent is sent back as the result data.
                setResult(RESULT_OK, getIntent());
                finish();
            }
        }

        // Every item, done included, also goes to the superclass, whose return value is returned.
        return super.onOptionsItemSelected(item);
    }
}
