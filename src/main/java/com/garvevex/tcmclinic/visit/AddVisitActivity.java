/*
 * Screen for creating a visit, hosting VisitFragment in the activity_edit_visit layout. When the
 * fragment reports through onViewReady that its view is ready, a blank Visit tied to the caller's
 * patient is handed to it. The Done action reads the record back, inserts it through VisitDao and
 * finishes with RESULT_OK. Back with unsaved changes asks before discarding them.
 */
package com.garvevex.tcmclinic.visit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.garvevex.tcmclinic.R;

public class AddVisitActivity extends AppCompatActivity implements VisitFragment.VisitListener {
    /**
     * Set only in onViewReady. The back and menu handlers use it without a null check, so they
     * rely on that callback having run.
     */
    private VisitFragment fragment;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_visit);
        setTitle(R.string.title_add_visit);
        context = this;
    }

    @Override
    public void onViewReady() {
        Visit visit = new Visit();
        Intent intent = getIntent();
        // A caller that sends no "patient_id", such as the add button in ViewVisitsActivity,
        // leaves patientId at 0.
        visit.patientId = intent.getLongExtra("patient_id", 0);
        boolean staticPatient = intent.getBooleanExtra("static_patient", false);

        fragment = (VisitFragment) getSupportFragmentManager().findFragmentById(R.id.frag_visit);
        if (fragment != null)
            fragment.setRecord(visit, staticPatient);
    }

    @Override
    public void onBackPressed() {
        if (fragment.hasUnsavedChanges()) {
            AlertDialog dialog = new AlertDialog.Builder(context).create();
            dialog.setTitle(getText(R.string.title_warning));
            dialog.setMessage(getText(R.string.warning_confirm_discard_changes));
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getText(R.string.button_yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Finishing here sets no result, so the caller receives
                            // RESULT_CANCELED and does not reload its list.
                            finish();
                        }
                    });
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getText(R.string.button_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            dialog.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_visit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            // The record is inserted only when validateInput returns false. A true result keeps
            // the screen open with nothing saved.
            if (!fragment.validateInput()) {
                Visit newVisit = fragment.getRecord();
                VisitDao.getInstance().insert(newVisit);

                // RESULT_OK is the value ViewVisitsActivity.onEditResult checks before it reloads
                // the visit list.
                setResult(RESULT_OK, getIntent());
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
