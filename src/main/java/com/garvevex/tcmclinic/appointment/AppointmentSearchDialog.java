/*
 * Builds a search dialog where the user may pick a date, a patient and a doctor. It then runs
 * AppointmentDatabase.search with those values as a pattern and opens
 * ViewAppointmentSearchResultActivity with the matches. show creates and displays the dialog first
 * and only then looks up the date field and spinners and fills them. The spinner listeners write
 * the chosen ids into the patientId and doctorId fields, which the positive button reads when
 * pressed; 0 means no filter for that field.
 */
package com.garvevex.tcmclinic.appointment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.garvevex.tcmclinic.FormatUtils;
import com.garvevex.tcmclinic.R;
import com.garvevex.tcmclinic.doctor.Doctor;
import com.garvevex.tcmclinic.doctor.DoctorDao;
import com.garvevex.tcmclinic.patient.Patient;
import com.garvevex.tcmclinic.patient.PatientDao;

import java.util.ArrayList;
import java.util.Calendar;

public class AppointmentSearchDialog extends AlertDialog.Builder {
    /**
     * Id picked in the doctor spinner; it is 0 when the blank first entry is selected or when no
     * doctors exist.
     */
    private long doctorId;
    private long patientId;
    private Spinner doctorSpinner;
    private Spinner patientSpinner;

    private final Context context;
    /**
     * Patients in spinner order after the blank entry, kept as a field so the selection listener
     * can map a position back to a patient.
     */
    private final ArrayList<Patient> patients;

    /**
     * Resets doctorId first, so an empty doctor table leaves the filter off and the spinner
     * without an adapter. Entry 0 is a blank name meaning any doctor, so spinner position i maps
     * to doctors.get(i - 1); position 3, for example, selects the third loaded doctor.
     */
    private void loadDoctors() {
        doctorId = 0;
        DoctorDao dao = DoctorDao.getInstance();
        if (dao.isEmpty())
            return;

        // The listener below captures this local list, so spinner positions stay matched to the
        // names built from it.
        ArrayList<Doctor> doctors = new ArrayList<>();
        dao.loadAll(doctors);

        ArrayList<String> doctorNames = new ArrayList<>();
        doctorNames.add("");
        for (Doctor doctor : doctors) {
            String name = FormatUtils.joinWithSortOrder(
                    context, doctor.firstName, doctor.lastName);
            doctorNames.add(name);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
            context, R.layout.spinner_item, doctorNames);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        doctorSpinner.setAdapter(adapter);
        doctorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i == 0)
                    doctorId = 0;
                else {
                    Doctor doctor = doctors.get(i - 1);
                    doctorId = doctor.id;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });
    }

    /**
     * Mirrors loadDoctors: patientId is reset, an empty patient table leaves the spinner unfilled,
     * and position i selects patients.get(i - 1).
     */
    private void loadPatients() {
        patientId = 0;
        if (PatientDao.getInstance().isEmpty())
            return;

        PatientDao.getInstance().loadAllPatients(patients);

        ArrayList<String> patientNames = new ArrayList<>();
        patientNames.add("");
        for (Patient patient : patients) {
            String name = FormatUtils.joinWithSortOrder(
                    context, patient.firstName, patient.lastName);
            patientNames.add(name);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
            context, R.layout.spinner_item, patientNames);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        patientSpinner.setAdapter(adapter);
        patientSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i == 0)
                    patientId = 0;
                else {
                    Patient patient = patients.get(i - 1);
                    patientId = patient.id;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });
    }

    @Override
    public AlertDialog show() {
        // Shown before the views are looked up, because an AlertDialog only holds its custom
        // layout after it has been created and shown.
        AlertDialog dialog = super.create();
        dialog.show();
        final TextView dateView = dialog.findViewById(R.id.tv_date);
        patientSpinner = dialog.findViewById(R.id.spinner_patient);
        doctorSpinner = dialog.findViewById(R.id.spinner_doctor);

        // Tapping the date field opens a picker that starts at today. The chosen date is written
        // back as text through FormatUtils.formatDate, and search later compares that exact text
        // with the Date column.
        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar cal = Calendar.getInstance();
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog dialog = new DatePickerDialog(context,
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                            Calendar cal = Calendar.getInstance();
                            cal.set(year, month, day);

                            dateView.setText(FormatUtils.formatDate(cal));
                        }
                    }, year, month, day);

                dialog.show();
            }
        });

        // Called after the spinners are found, since both loaders attach adapters and listeners to
        // them.
        loadPatients();
        loadDoctors();

        // A listener set directly on the button replaces the dialog's own handler, including its
        // automatic dismiss, so each handler calls dismiss itself.
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                Appointment appointment = new Appointment();

                appointment.date = dateView.getText().toString();

                appointment.patientId = patientId;
                appointment.doctorId = doctorId;

                // With no date, patient or doctor chosen, nothing is searched and the dialog just
                // closes.
                if (appointment.date.isEmpty() && (appointment.patientId == 0) && (appointment.doctorId == 0))
                    return;

                ArrayList<Appointment> appointments = new ArrayList<>();
                // search clears and fills the list. With no match only a toast appears; otherwise
                // the whole result list travels to the result screen as a Parcelable list extra.
                AppointmentDatabase.getInstance().search(appointments, appointment);
                if (appointments.isEmpty()) {
                    Toast toast = Toast.makeText(context,
                        context.getResources().getText(R.string.text_no_appointment_found),
                        Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    Intent intent = new Intent(context, ViewAppointmentSearchResultActivity.class);
                    intent.putExtra("appointment_list", appointments);
                    context.startActivity(intent);
                }
            }
        });

        button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        return dialog;
    }

    /**
     * The buttons get null listeners here because show attaches the real ones once the dialog
     * exists.
     */
    AppointmentSearchDialog(Context context) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
        this.context = context;

        patients = new ArrayList<>();

        setView(R.layout.dialog_appointment_visit_search);
        setTitle(R.string.title_search_appointment);

        setPositiveButton(context.getString(R.string.button_start), null);
        setNegativeButton(context.getString(R.string.button_cancel), null);
    }
}
