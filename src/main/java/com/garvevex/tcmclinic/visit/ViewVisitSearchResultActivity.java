/*
 * Shows a list of visits handed over in the "visit_list" extra, reusing the visit list layout with
 * its add button hidden. Tapping a row opens EditVisitActivity for that visit's row key.
 */
package com.garvevex.tcmclinic.visit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.garvevex.tcmclinic.R;

import java.util.ArrayList;

public class ViewVisitSearchResultActivity extends AppCompatActivity {
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_visits);
        setTitle(R.string.title_search_result);
        context = this;

        FloatingActionButton fab = findViewById(R.id.fab_add);
        fab.setVisibility(View.GONE); // hide add button

        // The rows come only from the intent and nothing here queries the database, so they
        // reflect the search at the moment it ran.
        ArrayList<Visit> visits = getIntent().getParcelableArrayListExtra("visit_list");

        final ListView listView = findViewById(R.id.lv_visits);
        listView.setAdapter(new VisitListAdapter(context, visits));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Visit visit = (Visit)listView.getItemAtPosition(position);
                Intent intent = new Intent(context, EditVisitActivity.class);
                intent.putExtra("visit_index", visit.index);
                // Started without a result launcher, so this list is not refreshed after an edit
                // or delete. No "static_patient" extra is sent, so EditVisitActivity reads its
                // default of false.
                startActivity(intent);
            }
        });
    }
}
