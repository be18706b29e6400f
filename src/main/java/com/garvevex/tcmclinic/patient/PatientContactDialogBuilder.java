/*
 * Shows an edit dialog for a patient's address, phone, email and emergency contacts. The caller
 * sets the patient, then calls show(), which displays the dialog, fills the four fields and
 * replaces the button handlers. Done first requires a non-empty phone. It then writes each
 * differing value into the same Patient object and sets changed for the caller to read through
 * isChanged. The phone is normalised with FormatUtils before it is compared and stored.
 */
package com.garvevex.tcmclinic.patient;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.garvevex.tcmclinic.FormatUtils;
import com.garvevex.tcmclinic.R;

public class PatientContactDialogBuilder extends AlertDialog.Builder {

    private final Context context;
    /**
     * Edited in place; show() reads it at once, so setPatient must precede it.
     */
    private Patient patient;

    private boolean changed;

    PatientContactDialogBuilder(Context context) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
        this.context = context;
        setView(R.layout.dialog_patient_contact_info);
        setTitle(R.string.title_edit_patient);
        setPositiveButton(context.getString(R.string.button_done), null);
        // Null listeners let show() take over the buttons, which is what allows Done to keep the
        // dialog open on bad input.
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

        final EditText etAddress = dialog.findViewById(R.id.et_address);
        final EditText etPhone = dialog.findViewById(R.id.et_phone);
        final EditText etEmail = dialog.findViewById(R.id.et_email);
        final EditText etEmergencyContacts = dialog.findViewById(R.id.et_emergency_contacts);

        etAddress.setText(patient.address);
        etPhone.setText(patient.phone);
        etEmail.setText(patient.email);
        etEmergencyContacts.setText(patient.emergencyContacts);

        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = etPhone.getText().toString();
                // An empty phone shows a toast and returns before any field is written. The dialog
                // stays open because this handler replaced the default one that would close it.
                if (phone.isEmpty()) {
                    CharSequence text = context.getResources().getText(R.string.error_phone_empty);
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Formatting happens before the comparison, so input that formats to the stored
                // number does not set changed.
                phone = FormatUtils.formatPhoneNumber(phone);
                if (!patient.phone.equals(phone)) {
                    patient.phone = phone;
                    changed = true;
                }

                // Address, email and contacts are stored as typed, with no formatting or
                // validation.
                String address = etAddress.getText().toString();
                if (!patient.address.equals(address)) {
                    patient.address = address;
                    changed = true;
                }

                String email = etEmail.getText().toString();
                if (!patient.email.equals(email)) {
                    patient.email = email;
                    changed = true;
                }

                String contacts = etEmergencyContacts.getText().toString();
                if (!patient.emergencyContacts.equals(contacts)) {
                    patient.emergencyContacts = contacts;
                    changed = true;
                }

                // Reached only when the phone check passed.
                dialog.dismiss();
            }
        });

        button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel leaves the patient and changed untouched.
                dialog.dismiss();
            }
        });

        return dialog;
    }

}
