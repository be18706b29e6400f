/*
 * Main visit list. It loads every visit through VisitDao.loadAll into one ArrayList that a
 * VisitListAdapter displays. Tapping a row opens EditVisitActivity and the add button opens
 * AddVisitActivity, both through editLauncher. The launcher's callback refills the same list when
 * the child screen returns RESULT_OK. The search menu item opens SearchVisitDialog, whose results
 * appear in a separate activity.
 */
package com.garvevex.tcmclinic.visit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.garvevex.tcmclinic.R;
import com.garvevex.tcmclinic.patient.PatientDao;

import java.util.ArrayList;

public class ViewVisitsActivity extends AppCompatActivity {
    private Context context;
    /**
     * The one list object the adapter wraps. It is refilled in place rather than replaced, so the
     * adapter always reads current data.
     */
    private ArrayList<Visit> visits;
    private ArrayAdapter<Visit> adapter;

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity reaches the started state.
     */
    private final ActivityResultLauncher<Intent> editLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onEditResult(result)
    );

    private void onEditResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK)
            reloadVisits();
    }

    private void reloadVisits() {
        // loadAll clears the list before filling it, so deleted visits drop out and
        // notifyDataSetChanged redraws from the new contents.
        VisitDao.getInstance().loadAll(visits);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_visits);
        setTitle(R.string.title_visits);
        context = this;

        visits = new ArrayList<Visit>();
        VisitDao.getInstance().loadAll(visits);

        final ListView listView = findViewById(R.id.lv_visits);
        adapter = new VisitListAdapter(context, visits);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Visit visit = (Visit)listView.getItemAtPosition(position);
                Intent intent = new Intent(context, EditVisitActivity.class);
                intent.putExtra("visit_index", visit.index);
                intent.putExtra("static_patient", false); // patient can be edited
                editLauncher.launch(intent);
            }
        });

        FloatingActionButton fab = findViewById(R.id.fab_add);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adding is refused while PatientDao reports no patients. AddVisitActivity is
                // started without a "patient_id", so its patient id begins at 0.
                if (PatientDao.getInstance().isEmpty()) {
                    Toast.makeText(context, getText(R.string.text_no_patient_added), Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(context, AddVisitActivity.class);
                    editLauncher.launch(intent);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_view_visits, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            SearchVisitDialog dialog = new SearchVisitDialog(context);
            // The dialog starts its result screen with startActivity, so a search never changes
            // this list.
            dialog.show();
        }
        return super.onOptionsItemSelected(item);
    }
}
