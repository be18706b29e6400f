/*
 * Edits a doctor's free-text notes in a single-field dialog, reusing the generic edit-item layout.
 * setDoctor must be called before show, which fills the field from doctor.notes and replaces the
 * button handlers. Done writes the text back into that same Doctor and sets modified only when the
 * text differs from what was stored. Cancel closes the dialog without touching the doctor.
 */
package com.garvevex.tcmclinic.doctor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garvevex.tcmclinic.R;

public class DoctorNotesDialog extends AlertDialog.Builder {
    private final Context context;
    private Doctor doctor;
    private boolean modified;

    DoctorNotesDialog(Context context) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);

        this.context = context;

        setView(R.layout.dialog_edit_item);
        setTitle(R.string.text_colon_notes);
        // The null listeners only create the buttons; show attaches the real handlers once
        // getButton can return them.
        setPositiveButton(context.getString(R.string.button_done), null);
        setNegativeButton(context.getString(R.string.button_cancel), null);

        modified = false;
    }

    public Doctor getDoctor() {
        return doctor;
    }

    public boolean isModified() {
        return modified;
    }

    public void setDoctor(Doctor doctor) {
        this.doctor = doctor;
    }

    @Override
    public AlertDialog show() {
        final AlertDialog dialog = create();
        dialog.show();

        final EditText notesField = dialog.findViewById(R.id.et_item);

        notesField.setText(doctor.notes);

        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String notes = notesField.getText().toString();
                    // doctor.notes must be non-null here; an unchanged note leaves modified as it
                    // was.
                    if (!doctor.notes.equals(notes)) {
                        doctor.notes = notes;
                        modified = true;
                    }
                    dialog.dismiss();
                }
            }
        );

        button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        button.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            }
        );

        return dialog;
    }
}
