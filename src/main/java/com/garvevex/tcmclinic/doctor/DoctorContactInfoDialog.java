/*
 * Edits a doctor's address, phone and email in a dialog and writes changed values straight into
 * the Doctor given to setDoctor, which must be set before show. show fills the three fields from
 * that Doctor and attaches the button handlers after the dialog is shown, because the Done handler
 * may need to keep it open. An empty phone keeps the dialog open. Otherwise each field is compared
 * with its stored value, and modified is set if any of them differs.
 */
package com.garvevex.tcmclinic.doctor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.garvevex.tcmclinic.FormatUtils;
import com.garvevex.tcmclinic.R;

public class DoctorContactInfoDialog extends AlertDialog.Builder {
    private final Context context;
    private Doctor doctor;
    /**
     * Set by Done when any field changes; nothing resets it after construction.
     */
    private boolean modified;

    DoctorContactInfoDialog(Context context) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);

        this.context = context;

        setView(R.layout.dialog_doctor_contact_info);
        setTitle(R.string.title_edit_doctor);
        // Passing null defers the handlers to show, where getButton replaces them so Done can keep
        // the dialog open on invalid input.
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

        final EditText addressField = dialog.findViewById(R.id.et_address);
        final EditText phoneField = dialog.findViewById(R.id.et_phone);
        final EditText emailField = dialog.findViewById(R.id.et_email);

        addressField.setText(doctor.address);
        phoneField.setText(doctor.phone);
        emailField.setText(doctor.email);

        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String phone = phoneField.getText().toString();
                    // Returning here keeps the dialog open, with nothing written to doctor yet.
                    if (phone.isEmpty()) {
                        Toast.makeText(context, context.getResources().getText(R.string.error_phone_empty), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    String address = addressField.getText().toString();
                    // The stored address, phone and email must be non-null, since equals is called
                    // on them.
                    if (!doctor.address.equals(address)) {
                        doctor.address = address;
                        modified = true;
                    }
                    // The phone is compared and stored in the form formatPhoneNumber returns,
                    // which is also the form the search dialog looks up.
                    phone = FormatUtils.formatPhoneNumber(phone);
                    if (!doctor.phone.equals(phone)) {
                        doctor.phone = phone;
                        modified = true;
                    }

                    String email = emailField.getText().toString();
                    if (!doctor.email.equals(email)) {
                        doctor.email = email;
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
