/*
 * Collects a first name, last name and phone in a dialog and passes them to DoctorDao.search when
 * Start is pressed. An all-empty form does nothing, and no match shows a toast. Any result list is
 * passed to ViewDoctorSearchResultActivity in an Intent extra. The builder keeps no doctor state,
 * and each show builds a fresh dialog whose fields are read only when Start is clicked.
 */
package com.garvevex.tcmclinic.doctor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.garvevex.tcmclinic.FormatUtils;
import com.garvevex.tcmclinic.R;

import java.util.ArrayList;

public class DoctorSearchDialog extends AlertDialog.Builder {
    private final Context context;

    DoctorSearchDialog(Context context) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);

        this.context = context;

        setView(R.layout.dialog_doctor_search);
        setTitle(R.string.title_search_doctor);
        // Handlers are attached in show after the dialog exists; the null listener here only
        // creates the button.
        setPositiveButton(context.getString(R.string.button_start), null);
        setNegativeButton(context.getString(R.string.button_cancel), null);
    }

    @Override
    public AlertDialog show() {
        final AlertDialog dialog = create();
        dialog.show();

        final EditText firstNameField = dialog.findViewById(R.id.et_first_name);
        final EditText lastNameField = dialog.findViewById(R.id.et_last_name);
        final EditText phoneNumberField = dialog.findViewById(R.id.et_phone);

        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismissing first closes the dialog on every outcome, including an empty form
                    // or no results.
                    dialog.dismiss();

                    String firstName = firstNameField.getText().toString();
                    String lastName  = lastNameField.getText().toString();
                    String phone     = phoneNumberField.getText().toString();
                    if (!phone.isEmpty()) {
                        // Formatting puts the phone in the form the contact dialog stores, since
                        // search compares phones exactly. An empty phone stays empty, so it is
                        // left out of the query.
                        phone = FormatUtils.formatPhoneNumber(phone);
                    }
                    // With all fields empty, search would return every doctor, so this returns
                    // before querying.
                    if (firstName.isEmpty() && lastName.isEmpty() && phone.isEmpty()) {
                        return;
                    }

                    ArrayList<Doctor> doctors = new ArrayList<>();
                    DoctorDao.getInstance().search(doctors, firstName, lastName, phone);
                    if (doctors.isEmpty()) {
                        Toast.makeText(context, context.getResources().getText(R.string.text_no_doctor_found), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Intent intent = new Intent(context, ViewDoctorSearchResultActivity.class);
                    // Doctor is Parcelable; the activity reads the list with
                    // getParcelableArrayListExtra.
                    intent.putExtra("doctor_list", doctors);
                    context.startActivity(intent);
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
