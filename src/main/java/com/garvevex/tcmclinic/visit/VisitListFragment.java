/*
 * Shows one patient's visits in a list and opens the visit editor or the add-visit screen through
 * a single result launcher. When either screen returns RESULT_OK, the visits are loaded again into
 * the same list the adapter was built on, and the adapter is told to redraw. The patient id is
 * read in onCreate, before onCreateView builds the list. When the id is 0, the list, adapter and
 * both click listeners are never set up, so the launcher is never used.
 */
package com.garvevex.tcmclinic.visit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.garvevex.tcmclinic.R;

import java.util.ArrayList;

/**
 * Lists the visits of the patient passed in the "patient_id" argument. Each row opens an editor,
 * and the add button opens a form for a new visit. Both keep the patient fixed.
 */
public class VisitListFragment extends Fragment {

    private Context context;

    private long patientId;
    private ArrayList<Visit> visits;
    private ArrayAdapter<Visit> adapter;

    /**
     * Shared by the row clicks and the add button, so both results go through onEditResult.
     */
    private final ActivityResultLauncher<Intent> launcher;

    public VisitListFragment() {
        // Registered in the constructor because the framework requires registration before the
        // fragment is created; doing it later would throw.
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                this::onEditResult);
    }

    private void onEditResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            reloadVisits();
        }
    }

    private void reloadVisits() {
        // Loads into the list object the adapter already holds, so notifyDataSetChanged is enough
        // to show the new rows.
        VisitDao.getInstance().loadByPatientId(visits, patientId);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();

        // Without arguments patientId keeps its default of 0, which onCreateView treats as no
        // patient.
        if (getArguments() != null)
            patientId = getArguments().getLong("patient_id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_visit_list, container, false);
        // Guards the whole setup; with id 0 the layout is returned empty of data and adapter stays
        // null.
        if (patientId != 0) {
            visits = new ArrayList<>();
            VisitDao.getInstance().loadByPatientId(visits, patientId);

            ListView listView = rootView.findViewById(R.id.lv_visits);
            adapter = new VisitListAdapter(context, visits);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                    Visit visit = (Visit) listView.getItemAtPosition(index);
                    Intent intent = new Intent(context, EditVisitActivity.class);
                    // The editor gets the visit's index rather than the patient id, and the flag
                    // keeps its patient fixed.
                    intent.putExtra("visit_index", visit.index);
                    intent.putExtra("static_patient", true); // patient cannot be changed
                    launcher.launch(intent);
                }
            });

            FloatingActionButton fab = rootView.findViewById(R.id.fab_add);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, AddVisitActivity.class);
                    intent.putExtra("patient_id", patientId);
                    intent.putExtra("static_patient", true);
                    launcher.launch(intent);
                }
            });
        }

        return rootView;
    }
}
