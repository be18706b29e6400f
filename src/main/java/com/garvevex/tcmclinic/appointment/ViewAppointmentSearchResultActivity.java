/*
 * Lists the appointments handed over in the "appointment_list" extra, using the same layout and
 * row adapter as the main appointment list but without the add button. Tapping a row opens
 * EditAppointmentActivity for that appointment's index. No result is awaited, so edits or
 * deletions made there do not change this list.
 */
package com.garvevex.tcmclinic.appointment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.garvevex.tcmclinic.R;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class ViewAppointmentSearchResultActivity extends AppCompatActivity {

    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_appointments);
        setTitle(R.string.title_search_result);

        context = this;

        FloatingActionButton fab = findViewById(R.id.fab_add);
        // Hidden because the layout is shared with ViewAppointmentsActivity, where this button
        // starts adding an appointment.
        fab.setVisibility(FloatingActionButton.GONE);

        Intent intent = getIntent();
        // Not read from the database: it is the snapshot taken when the search ran.
        ArrayList<Appointment> appointmentList = intent.getParcelableArrayListExtra("appointment_list");

        final ListView listView = findViewById(R.id.lv_appointments);
        ArrayAdapter<Appointment> adapter = new AppointmentAdapter(context, appointmentList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Appointment appointment = (Appointment) listView.getItemAtPosition(i);

                Intent intent = new Intent(context, EditAppointmentActivity.class);
                intent.putExtra("appointment_index", appointment.index);
                startActivity(intent);
            }
        });
    }
}
