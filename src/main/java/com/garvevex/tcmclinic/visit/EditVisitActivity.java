/*
 * Screen for viewing and changing one stored visit, using the same layout and VisitFragment as the
 * add screen. The "visit_index" extra picks the row. VisitDao.getById loads it and hands it to the
 * fragment once onViewReady fires. Back leaves with RESULT_OK when validateInput returns false and
 * otherwise stays. The menu offers deletion after a confirmation, and opening the patient profile
 * through the fragment.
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

public class EditVisitActivity extends AppCompatActivity implements VisitFragment.VisitListener {
    private VisitFragment fragment;
    private Context context;
    /**
     * Row key of the visit shown, kept so the delete handler removes the same row that was loaded.
     */
    private long visitIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_visit);
        setTitle(R.string.title_visit);
        context = this;
    }

    @Override
    public void onViewReady() {
        Intent intent = getIntent();
        visitIndex = intent.getLongExtra("visit_index", 0);
        boolean staticPatient = intent.getBooleanExtra("static_patient", false);

        // getById returns null when no row has this key, and that null is passed to setRecord
        // unchanged.
        Visit visit = VisitDao.getInstance().getById(visitIndex);
        fragment = (VisitFragment) getSupportFragmentManager().findFragmentById(R.id.frag_visit);
        if (fragment != null)
            fragment.setRecord(visit, staticPatient);
    }

    @Override
    public void onBackPressed() {
        // When validateInput returns true, the back press is consumed and the screen stays open.
        if (!fragment.validateInput()) {
            // RESULT_OK on leaving by back lets a launcher such as ViewVisitsActivity reload its
            // list.
            setResult(RESULT_OK, getIntent());
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_visit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_delete) {
            AlertDialog dialog = new AlertDialog.Builder(context).create();
            dialog.setTitle(getText(R.string.title_confirm));
            dialog.setMessage(getText(R.string.text_confirm_delete_visit));
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getText(R.string.button_continue),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The row is deleted only after the user confirms. RESULT_OK then
                            // makes the launcher reload, so the deleted visit drops out of its
                            // list.
                            VisitDao.getInstance().deleteById(visitIndex);
                            setResult(RESULT_OK, getIntent());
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
        } else if (itemId == R.id.action_patient_profile) {
            fragment.openPatientProfile();
        }
        return super.onOptionsItemSelected(item);
    }
}
