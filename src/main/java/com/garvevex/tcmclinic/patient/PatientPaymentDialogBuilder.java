/*
 * Shows an edit dialog for a patient's health card, insurance company and insurance policy. The
 * caller sets the patient before show(), which displays the dialog, fills the three fields and
 * replaces the button handlers. Done copies each differing value into the same Patient object and
 * sets changed, which the caller checks through isChanged after the dialog closes. Cancel only
 * closes it. All three values are stored as free text.
 */
package com.garvevex.tcmclinic.patient;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garvevex.tcmclinic.R;

public class PatientPaymentDialogBuilder extends AlertDialog.Builder {

    private final Context context;
    /**
     * Edited in place; show() reads it at once, so setPatient must come first.
     */
    private Patient patient;

    private boolean changed;

    PatientPaymentDialogBuilder(Context context) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
        this.context = context;
        setView(R.layout.dialog_patient_payment_info);
        setTitle(R.string.title_edit_patient);
        setPositiveButton(context.getString(R.string.button_done), null);
        // Null listeners because show() replaces the button handlers, which then take over
        // dismissing the dialog.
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
        // The dialog is shown before its fields are looked up, since the lookups search its
        // displayed layout.
        dialog.show();

        final EditText etHealthCard = dialog.findViewById(R.id.et_health_card);
        final EditText etInsuranceCompany = dialog.findViewById(R.id.et_insurance_company);
        final EditText etInsurancePolicy = dialog.findViewById(R.id.et_insurance_policy);

        etHealthCard.setText(patient.healthCardInfo);
        etInsuranceCompany.setText(patient.insuranceCompany);
        etInsurancePolicy.setText(patient.insurancePolicy);

        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String healthCard = etHealthCard.getText().toString();
                // Assigned only when different, so pressing Done without edits leaves changed
                // false.
                if (!patient.healthCardInfo.equals(healthCard)) {
                    patient.healthCardInfo = healthCard;
                    changed = true;
                }

                String insuranceCompany = etInsuranceCompany.getText().toString();
                if (!patient.insuranceCompany.equals(insuranceCompany)) {
                    patient.insuranceCompany = insuranceCompany;
                    changed = true;
                }

                String insurancePolicy = etInsurancePolicy.getText().toString();
                if (!patient.insurancePolicy.equals(insurancePolicy)) {
                    patient.insurancePolicy = insurancePolicy;
                    changed = true;
                }

                // Needed because the replaced handler does not close the dialog by itself.
                dialog.dismiss();
            }
        });

        button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without writing back or flagging a change.
                dialog.dismiss();
            }
        });

        return dialog;
    }

}
