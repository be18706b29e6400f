/*
 * Hosts the attachment form for creating a new record for one patient. When the embedded
 * AttachmentFragment has built its views, it calls onFragmentReady, which hands it a blank
 * Attachment tagged with the patient id from the launching intent. The Done menu item asks the
 * fragment for a validated record, inserts it through AttachmentDao and returns RESULT_OK. Back
 * asks for confirmation when the form differs from the blank snapshot the fragment took.
 */
package com.garvevex.tcmclinic.attachment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.garvevex.tcmclinic.R;

public class AddAttachmentActivity extends androidx.appcompat.app.AppCompatActivity
        implements AttachmentFragment.LoadListener {

    private Context context;
    private AttachmentFragment fragment;

    @Override
    public void onFragmentReady() {
        Attachment record = new Attachment();
        // A missing "patient_id" extra leaves the id at 0.
        record.patientId = getIntent().getLongExtra("patient_id", 0);
        fragment = (AttachmentFragment) getSupportFragmentManager()
                .findFragmentById(R.id.frag_attachment);
        // Only a fragment found in the layout receives the record; setAttachment also takes the
        // snapshot that hasUnsavedChanges compares against later.
        if (fragment != null)
            fragment.setAttachment(record);
    }

    @Override
    public void onBackPressed() {
        // fragment is assigned in onFragmentReady, so this relies on that callback having already
        // run. Any edit to title, file or notes counts as a change against the blank record.
        if (fragment.hasUnsavedChanges()) {
            AlertDialog dialog = new AlertDialog.Builder(context).create();
            dialog.setTitle(getText(R.string.title_warning));
            dialog.setMessage(getText(R.string.warning_confirm_discard_changes));
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getText(R.string.button_yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_attachment);
        setTitle(R.string.title_add_attachment);
        context = this;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_attachment, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_done) {
            // getValidAttachment shows a toast and returns null when the title or file is missing,
            // so the screen stays open for correction.
            Attachment attachment = fragment.getValidAttachment();
            if (attachment != null) {
                AttachmentDao.getInstance().insert(attachment);
                // The original launch intent is returned as the result data, unchanged.
                setResult(RESULT_OK, getIntent());
                finish();
            }
        }

        return super.onOptionsItemSelected(item);
    }
}
