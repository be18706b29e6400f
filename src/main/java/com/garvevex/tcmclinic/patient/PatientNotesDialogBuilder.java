/*
 * Shows a single-field dialog for editing a patient's notes. The caller sets the patient before
 * show(), which fills the field and replaces the button handlers. Done writes the text back into
 * the same Patient object only when it differs, setting changed for the caller to read through
 * isChanged.
 */
package com.garvevex.tcmclinic.patient;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garvevex.tcmclinic.R;

public class PatientNotesDialogBuilder extends AlertDialog.Builder {

    private final Context context;
    private Patient patient;

    private boolean changed;

    PatientNotesDialogBuilder(Context context) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
        this.context = context;
        // Uses the shared single-item layout, whose one text field is looked up as et_item in
        // show().
        setView(R.layout.dialog_edit_item);
        setTitle(R.string.text_colon_notes);
        setPositiveButton(context.getString(R.string.button_done), null);
        // Null listeners: show() installs handlers on the created buttons, which then handle
        // dismissal themselves.
        setNegativeButton(context.getString(R.string.button_cancel), null);
        changed = false;
    }

    public Patient getPatient() {
        return this.patient;
    }

    public boolean isChanged() {
        return this.changed;
    }

    public void setPatient(Patient patient) {
        this.patient = patient;
    }

    @Override
    public AlertDialog show() {
        final AlertDialog dialog = super.create();
        dialog.show();

        final EditText etNotes = dialog.findViewById(R.id.et_item);
        etNotes.setText(patient.notes);

        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String notes = etNotes.getText().toString();
                // Compared first so an unedited note does not set changed.
                if (!patient.notes.equals(notes)) {
                    patient.notes = notes;
                    changed = true;
                }

                dialog.dismiss();
            }
        });

        button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes without changing the patient.
                dialog.dismiss();
            }
        });

        return dialog;
    }

}
