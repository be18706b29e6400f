/*
 * Shows an edit dialog for a patient's medical, allergy and family medical history. The caller
 * sets the patient, then calls show(), which displays the dialog and fills the three text fields
 * from it. show() replaces the Done and Cancel handlers. Done writes each field that differs back
 * into the same Patient object, sets changed and dismisses. Cancel only dismisses. After
 * dismissal, the caller reads isChanged to decide whether the edited patient needs saving.
 */
package com.garvevex.tcmclinic.patient;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garvevex.tcmclinic.R;

public class PatientMedicalHistoryDialogBuilder extends AlertDialog.Builder {

    private final Context context;
    /**
     * Edited in place; show() reads it immediately, so setPatient must be called first.
     */
    private Patient patient;

    private boolean changed;

    PatientMedicalHistoryDialogBuilder(Context context) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
        this.context = context;
        setView(R.layout.dialog_patient_medical_history);
        setTitle(R.string.title_edit_patient);
        setPositiveButton(context.getString(R.string.button_done), null);
        // Null listeners because show() replaces each button's click handler, which then must
        // dismiss the dialog itself.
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
        // Shown before the lookups below, which search the dialog's inflated layout.
        dialog.show();

        final EditText etMedicalHistory = dialog.findViewById(R.id.et_medical_history);
        final EditText etAllergyHistory = dialog.findViewById(R.id.et_allergy_history);
        final EditText etFamilyMedicalHistory = dialog.findViewById(R.id.et_family_medical_history);

        etMedicalHistory.setText(patient.medicalHistory);
        etAllergyHistory.setText(patient.allergyHistory);
        etFamilyMedicalHistory.setText(patient.familyMedicalHistory);

        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String medicalHistory = etMedicalHistory.getText().toString();
                // Each comparison guards its assignment, so changed stays false when every field
                // matches what was loaded.
                if (!patient.medicalHistory.equals(medicalHistory)) {
                    patient.medicalHistory = medicalHistory;
                    changed = true;
                }

                String allergyHistory = etAllergyHistory.getText().toString();
                if (!patient.allergyHistory.equals(allergyHistory)) {
                    patient.allergyHistory = allergyHistory;
                    changed = true;
                }

                String familyMedicalHistory = etFamilyMedicalHistory.getText().toString();
                if (!patient.familyMedicalHistory.equals(familyMedicalHistory)) {
                    patient.familyMedicalHistory = familyMedicalHistory;
                    changed = true;
                }

                // Explicit, since the replaced handler no longer closes the dialog.
                dialog.dismiss();
            }
        });

        button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without writing anything back.
                dialog.dismiss();
            }
        });

        return dialog;
    }

}
