/*
 * Shows an edit dialog for a patient's height and weight. The caller sets the patient, then calls
 * show(), which displays the dialog and fills both fields. show() also replaces the button
 * handlers. Done writes each value that differs back into the same Patient object and sets
 * changed, which the caller reads through isChanged. Height and weight are kept as free text, with
 * no parsing or range check.
 */
package com.garvevex.tcmclinic.patient;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garvevex.tcmclinic.R;

public class PatientBodyTypeDialogBuilder extends AlertDialog.Builder {

    private final Context context;
    /**
     * Modified in place by Done; must be set before show(), which reads it immediately.
     */
    private Patient patient;

    private boolean changed;

    PatientBodyTypeDialogBuilder(Context context) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
        this.context = context;
        setView(R.layout.dialog_patient_body_type);
        setTitle(R.string.title_edit_patient);
        setPositiveButton(context.getString(R.string.button_done), null);
        // Null listeners: show() installs its own handlers on the created buttons, so those
        // handlers also do the dismissing.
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

        final EditText etHeight = dialog.findViewById(R.id.et_height);
        final EditText etWeight = dialog.findViewById(R.id.et_weight);

        etHeight.setText(patient.height);
        etWeight.setText(patient.weight);

        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String height = etHeight.getText().toString();
                // Compared before assignment so an unchanged value does not set changed.
                if (!patient.height.equals(height)) {
                    patient.height = height;
                    changed = true;
                }

                String weight = etWeight.getText().toString();
                if (!patient.weight.equals(weight)) {
                    patient.weight = weight;
                    changed = true;
                }

                // Needed because the replaced handler no longer closes the dialog on its own.
                dialog.dismiss();
            }
        });

        button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes without touching the patient or changed.
                dialog.dismiss();
            }
        });

        return dialog;
    }

}
