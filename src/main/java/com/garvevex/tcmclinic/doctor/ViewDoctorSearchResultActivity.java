/*
 * Lists the doctors passed as a parcelable list in the "doctor_list" extra, and tapping one opens
 * EditDoctorActivity for that doctor's id. It uses the same layout as the full doctor list but
 * hides the add button.
 */
package com.garvevex.tcmclinic.doctor;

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

public class ViewDoctorSearchResultActivity extends AppCompatActivity {

    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_doctors);
        setTitle(R.string.title_search_result);
        context = this;

        FloatingActionButton fab = findViewById(R.id.fab_add);
        // The shared layout includes an add button, which this results screen does not use.
        fab.setVisibility(View.GONE);

        ArrayList<Doctor> doctors;

        doctors = getIntent().getParcelableArrayListExtra("doctor_list");
        final ListView listView = findViewById(R.id.lv_doctors);
        listView.setAdapter(new DoctorListAdapter(context, doctors));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                Doctor doctor = (Doctor) listView.getItemAtPosition(index);
                Intent intent = new Intent(context, EditDoctorActivity.class);
                intent.putExtra("doctor_id", doctor.id);
                // Started without a result launcher, so this list is not refreshed after the
                // doctor is edited or deleted.
                startActivity(intent);
            }
        });
    }
}
