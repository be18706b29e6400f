/*
 * Builds a patient search dialog with first-name, last-name and phone fields and turns its Start
 * button into a database query. The constructor sets the layout, title and two buttons with null
 * listeners. show() creates and displays the dialog, then finds the fields and attaches the real
 * button handlers. When at least one field is filled in, the search fills a list through
 * PatientDao.searchPatients. It then either shows a not-found toast or opens
 * ViewPatientSearchResultActivity with the list as the "patient_list" extra.
 */
package com.garvevex.tcmclinic.patient;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.garvevex.tcmclinic.FormatUtils;
import com.garvevex.tcmclinic.R;

import java.util.ArrayList;

public class SearchPatientDialog extends AlertDialog.Builder {
    /**
     * Kept for the toast, the string lookups and starting the result activity from inside the
     * click handler.
     */
    private final Context context;

    SearchPatientDialog(Context context) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
        this.context = context;
        setView(R.layout.dialog_patient_search);
        setTitle(R.string.title_search_patient);
        setPositiveButton(context.getString(R.string.button_start), null);
        setNegativeButton(context.getString(R.string.button_cancel), null);
    }

    @Override
    public AlertDialog show() {
        // show() is replaced rather than extended. create() builds the dialog, and the layout
        // fields can only be found after dialog.show() has installed the content.
        AlertDialog dialog = super.create();
        dialog.show();

        EditText firstNameEdit = dialog.findViewById(R.id.et_first_name);
        EditText lastNameEdit = dialog.findViewById(R.id.et_last_name);
        EditText phoneEdit = dialog.findViewById(R.id.et_phone);

        // The buttons only exist once the dialog is shown, so their listeners are set here.
        Button positiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes first, so it is gone even when every field is blank and the
                // handler returns without searching.
                dialog.dismiss();
                String firstName = firstNameEdit.getText().toString();
                String lastName = lastNameEdit.getText().toString();
                String phone = phoneEdit.getText().toString();
                // Only a typed phone number goes through formatPhoneNumber, so a blank phone stays
                // empty for the emptiness test below.
                if (!phone.isEmpty())
                    phone = FormatUtils.formatPhoneNumber(phone);

                // Nothing to search.
                if (firstName.isEmpty() && lastName.isEmpty() && phone.isEmpty()) return;

                ArrayList<Patient> patients = new ArrayList<>();
                PatientDao.getInstance().searchPatients(patients, firstName, lastName, phone);
                if (patients.isEmpty()) {
                    Toast.makeText(context, context.getResources().getText(R.string.text_no_patient_found), Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(context, ViewPatientSearchResultActivity.class);
                    intent.putExtra("patient_list", patients);
                    context.startActivity(intent);
                }
            }
        });

        Button negativeBtn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        return dialog;
    }
}
