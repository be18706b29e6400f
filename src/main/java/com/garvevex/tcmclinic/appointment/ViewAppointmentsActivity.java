/*
 * Shows every stored appointment, newest date first, and reloads the list when an edit or add
 * screen returns RESULT_OK. One list object backs the adapter for the activity's whole lifetime;
 * reloadAppointments refills it in place through loadAll and then notifies the adapter, so the
 * adapter is never replaced. The row tap and the add button both launch through editLauncher, so
 * both results reach onEditResult. The search menu item opens AppointmentSearchDialog, whose
 * matches appear in a separate screen.
 */
package com.garvevex.tcmclinic.appointment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.garvevex.tcmclinic.R;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class ViewAppointmentsActivity extends AppCompatActivity {
    private Context context;
    /**
     * The same list object the adapter holds; it is never replaced after onCreate.
     */
    private ArrayList<Appointment> appointments;
    private ArrayAdapter<Appointment> adapter;

    private void onEditResult(ActivityResult result) {
        // Any other result code, such as backing out without a change, leaves the list as it is.
        if (result.getResultCode() == RESULT_OK)
            reloadAppointments();
    }

    private void reloadAppointments() {
        AppointmentDatabase.getInstance().loadAll(appointments);
        adapter.notifyDataSetChanged();
    }

    /**
     * Registered in a field initializer, so registration happens before the activity starts, which
     * the activity result API requires.
     */
    private final ActivityResultLauncher<Intent> editLauncher =
        registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onEditResult);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_appointments);
        setTitle(R.string.title_appointments);
        context = this;

        appointments = new ArrayList<>();
        AppointmentDatabase.getInstance().loadAll(appointments);

        final ListView listView = findViewById(R.id.lv_appointments);
        adapter = new AppointmentAdapter(context, appointments);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Appointment appointment = (Appointment) listView.getItemAtPosition(i);

                Intent intent = new Intent(context, EditAppointmentActivity.class);
                // Only the index is passed; the edit screen loads the row from the database
                // itself.
                intent.putExtra("appointment_index", appointment.index);
                editLauncher.launch(intent);
            }
        });

        FloatingActionButton fab = findViewById(R.id.fab_add);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, AddAppointmentActivity.class);
                editLauncher.launch(intent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_view_appointments, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            AppointmentSearchDialog dialog = new AppointmentSearchDialog(context);
            dialog.show();
        }

        return super.onOptionsItemSelected(item);
    }
}
