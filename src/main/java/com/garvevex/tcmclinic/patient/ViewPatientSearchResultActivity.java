/*
 * Shows a list of patients passed in the "patient_list" parcelable extra, reusing the patient list
 * layout with its add button hidden. Tapping a row opens EditPatientActivity for that patient's
 * id.
 */
package com.garvevex.tcmclinic.patient;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.garvevex.tcmclinic.R;
import androidx.appcompat.app.AppCompatActivity;
import adapter.PatientListAdapter;

import java.util.ArrayList;

public class ViewPatientSearchResultActivity extends AppCompatActivity {

    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_patients);

        setTitle(R.string.title_search_result);

        context = this;

        FloatingActionButton addButton = findViewById(R.id.fab_add);
        // Hidden because this screen attaches no add handler to the button.
        addButton.setVisibility(View.GONE);

        Intent intent = getIntent();
        // The list is built by the sender of the intent; nothing here queries PatientDao.
        ArrayList<Patient> patients = intent.getParcelableArrayListExtra("patient_list");

        ListView patientListView = findViewById(R.id.lv_patients);
        patientListView.setAdapter(new PatientListAdapter(context, patients));
        patientListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Patient patient = (Patient) patientListView.getItemAtPosition(position);
                Intent patientIntent = new Intent(context, EditPatientActivity.class);
                patientIntent.putExtra("patient_id", patient.id);
                // Started with startActivity rather than a result launcher, so the result
                // EditPatientActivity sets is not received here and this list is not reloaded
                // after an edit or a delete.
                startActivity(patientIntent);
            }
        });
    }
}
