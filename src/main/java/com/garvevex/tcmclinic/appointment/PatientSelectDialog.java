/*
 * Lets the user pick one patient from all stored patients. Tapping a row stores that patient in
 * selectedPatient and dismisses the dialog, so a caller reads getSelectedPatient once the dialog
 * has closed. Cancelling dismisses without setting it.
 */
package com.garvevex.tcmclinic.appointment;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import adapter.PatientListAdapter;
import com.garvevex.tcmclinic.R;
import com.garvevex.tcmclinic.patient.Patient;
import com.garvevex.tcmclinic.patient.PatientDao;

import java.util.ArrayList;

public class PatientSelectDialog extends AlertDialog.Builder {
    private Patient selectedPatient;

    private final Context context;

    PatientSelectDialog(Context context) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
        this.context = context;
        setView(R.layout.dialog_view_list);
        setTitle(R.string.title_select_patient);
        setNegativeButton(context.getString(R.string.button_cancel), null);
    }

    /**
     * Null until a row is tapped; cancelling leaves it unchanged.
     */
    public Patient getSelectedPatient() {
        return selectedPatient;
    }

    @Override
    public AlertDialog show() {
        final AlertDialog dialog = super.create();
        // Shown first so findViewById can reach the list in the dialog_view_list layout.
        dialog.show();

        ArrayList<Patient> patients = new ArrayList<>();
        PatientDao.getInstance().loadAllPatients(patients);

        ListView listView = dialog.findViewById(R.id.lv_items);
        PatientListAdapter adapter = new PatientListAdapter(context, patients);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // getItemAtPosition returns the adapter's item at that row, cast back to the
                // Patient that PatientListAdapter was given.
                selectedPatient = (Patient) listView.getItemAtPosition(i);
                dialog.dismiss();
            }
        });

        return dialog;
    }
}
