/*
 * Builds a visit search dialog with a date field and two spinners, one for patients and one for
 * doctors, and runs VisitDao.search from its Start button. The constructor only sets the layout,
 * title and buttons. show() creates and displays the dialog, wires the date picker, fills both
 * spinners from PatientDao and DoctorDao, and attaches the button handlers. The spinner listeners
 * write the chosen ids into selectedPatientId and selectedDoctorId. The Start handler copies those
 * ids, together with the date text, into a Visit used as a filter. Matches open
 * ViewVisitSearchResultActivity with the "visit_list" extra; no match shows a toast.
 */
package com.garvevex.tcmclinic.visit;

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

public class SearchVisitDialog extends AlertDialog.Builder {
    private final Context context;
    /**
     * Lines up with the patient spinner rows after its leading blank row, so spinner position p
     * maps to patients.get(p - 1).
     */
    private final ArrayList<Patient> patients;
    private final ArrayList<Doctor> doctors;
    private Spinner patientSpinner;
    /**
     * 0 means no patient filter. It is also the value left when no patients exist and the spinner
     * gets no adapter.
     */
    private long selectedPatientId;
    private Spinner doctorSpinner;
    private long selectedDoctorId;

    SearchVisitDialog(Context context) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
        this.context = context;
        patients = new ArrayList<>();
        doctors = new ArrayList<>();
        setView(R.layout.dialog_appointment_visit_search);
        setTitle(R.string.title_search_visit);
        setPositiveButton(context.getString(R.string.button_start), null);
        setNegativeButton(context.getString(R.string.button_cancel), null);
    }

    /**
     * Must run after show() has assigned patientSpinner, since it sets the adapter and listener on
     * that field.
     */
    private void loadPatients() {
        // Reset first, so an id from an earlier selection does not carry into this search when the
        // patient table is empty.
        selectedPatientId = 0;
        if (!PatientDao.getInstance().isEmpty()) {
            // Load patient name list in spinner.
            PatientDao.getInstance().loadAllPatients(patients);
            ArrayList<String> patientList = new ArrayList<>();
            // The leading blank row stands for any patient, which is why names are shifted by one
            // against the patients list.
            patientList.add("");
            for(Patient patient: patients) {
                String name = FormatUtils.joinWithSortOrder(context, patient.firstName, patient.lastName);
                patientList.add(name);
            }
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(
                    context, R.layout.spinner_item, patientList);
            spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
            patientSpinner.setAdapter(spinnerArrayAdapter);
            patientSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Example: the third row (position 2) selects patients.get(1), while position
                    // 0, the blank row, clears the filter.
                    if (position == 0) selectedPatientId = 0;
                    else {
                        Patient patient = patients.get(position - 1);
                        selectedPatientId = patient.id;
                   }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    private void loadDoctors() {
        // Same scheme as loadPatients: 0 means any doctor, and spinner position p maps to
        // doctors.get(p - 1).
        selectedDoctorId = 0;
        if (!DoctorDao.getInstance().isEmpty()) {
            DoctorDao.getInstance().loadAll(doctors);

            // Load doctor name list in spinner.
            ArrayList<String> doctorList = new ArrayList<>();
            doctorList.add("");
            for(Doctor doctor: doctors) {
                String name = FormatUtils.joinWithSortOrder(context, doctor.firstName, doctor.lastName);
                doctorList.add(name);
            }
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(
                    context, R.layout.spinner_item, doctorList);
            spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
            doctorSpinner.setAdapter(spinnerArrayAdapter);
            doctorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position == 0) selectedDoctorId = 0;
                    else {
                        Doctor doctor = doctors.get(position - 1);
                        selectedDoctorId = doctor.id;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    @Override
    public AlertDialog show() {
        AlertDialog dialog = super.create();
        dialog.show();

        TextView dateTextView = dialog.findViewById(R.id.tv_date);
        patientSpinner = dialog.findViewById(R.id.spinner_patient);
        doctorSpinner = dialog.findViewById(R.id.spinner_doctor);

        dateTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens on today's date each time, not on the date already shown in the
                // field.
                Calendar c = Calendar.getInstance();
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DATE);
                DatePickerDialog datePickerDialog = new DatePickerDialog(
                        context,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                                Calendar cal = Calendar.getInstance();
                                // DatePicker reports zero-based months, as Calendar expects, so
                                // the three values go into set unchanged.
                                cal.set(year, month, day);
                                // The formatted text becomes the search key and is compared for
                                // equality with the Date column. It therefore only finds visits
                                // stored in that same text form.
                                dateTextView.setText(FormatUtils.formatDate(cal));
                            }
                        },
                        year, month, day);
                datePickerDialog.show();
            }
        });

        // These calls need the spinner fields assigned above, which are null until the dialog has
        // been shown.
        loadPatients();
        loadDoctors();

        // The buttons only exist once the dialog is shown, so their listeners are set here.
        Button positiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissed before the check, so a search with no criteria simply closes the
                // dialog.
                dialog.dismiss();
                Visit search = new Visit();
                search.date = dateTextView.getText().toString();
                search.patientId = selectedPatientId;
                search.doctorId = selectedDoctorId;

                // Nothing to search.
                if (search.date.isEmpty() && search.patientId == 0 && search.doctorId == 0) return;

                ArrayList<Visit> visits = new ArrayList<>();
                VisitDao.getInstance().search(visits, search);
                if (visits.isEmpty()) {
                    Toast.makeText(context, context.getResources().getText(R.string.text_no_visit_found), Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(context, ViewVisitSearchResultActivity.class);
                    intent.putExtra("visit_list", visits);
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
