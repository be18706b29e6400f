/*
 * onViewCreated binds the views and wires the date and time pickers, the patient and doctor
 * spinners and the text dialogs, then tells the host through VisitListener.onViewReady. The host
 * hands over a record with setRecord, reads it back with getRecord, calls validateInput before
 * keeping it and asks hasUnsavedChanges about a new record. The patients and doctors lists are
 * shared by spinner setup, the item listeners and the selection restore, and all of them rely on
 * spinner position being list index plus one. openPatientProfile starts the patient profile screen
 * through patientLauncher, and its result reloads the patient spinner.
 */
package com.garvevex.tcmclinic.visit;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.garvevex.tcmclinic.FormatUtils;
import com.garvevex.tcmclinic.R;
import com.garvevex.tcmclinic.doctor.Doctor;
import com.garvevex.tcmclinic.doctor.DoctorDao;
import com.garvevex.tcmclinic.patient.EditPatientProfileActivity;
import com.garvevex.tcmclinic.patient.Patient;
import com.garvevex.tcmclinic.patient.PatientDao;

import java.util.ArrayList;
import java.util.Calendar;

import dialog.TextEntryDialog;

/**
 * Edits one Visit. Each field change goes through saveVisit at once, which writes only visits that
 * already have an index. setRecord must be called after onViewCreated, because the listeners and
 * setRecord use both the views and the visit.
 */
public class VisitFragment extends Fragment {

    /**
     * Implemented by the host; onViewReady comes at the end of onViewCreated, when every view is
     * bound but no visit has been set yet.
     */
    interface VisitListener {
        void onViewReady();
    }

    /**
     * Stores a confirmed text in its Visit field.
     */
    private interface TextSetter {
        void set(String text);
    }

    private static final String LOG_TAG = VisitFragment.class.getName();

    /**
     * Taken from requireContext in onViewCreated and used for every dialog, toast and spinner
     * adapter.
     */
    private Context context;
    private TextView dateText;
    private SwitchCompat allDaySwitch;
    private LinearLayout startTimeLayout;
    private TextView startTimeText;
    private LinearLayout endTimeLayout;
    private TextView endTimeText;
    private Spinner patientSpinner;
    private Spinner doctorSpinner;
    private TextView reasonText;
    private TextView observationText;
    private TextView tcmDiagnosisText;
    private TextView wmDiagnosisText;
    private TextView treatmentText;
    private TextView prescriptionText;
    private TextView efficacyText;
    private TextView notesText;
    /**
     * Error marks shown by validateInput. A picker or spinner that stores a value for the field
     * hides its mark again.
     */
    private ImageView dateErrorIcon;
    private ImageView startTimeErrorIcon;
    private ImageView endTimeErrorIcon;
    private ImageView patientErrorIcon;
    private ImageView doctorErrorIcon;
    /**
     * Passed to PatientDao.loadAllPatients, and its order defines the spinner entries after the
     * blank one. The item listener and restorePatientSelection both index into it.
     */
    private final ArrayList<Patient> patients = new ArrayList<>();
    /**
     * Filled through DoctorDao.loadAll only when doctors exist, and indexed the same way as
     * patients.
     */
    private final ArrayList<Doctor> doctors = new ArrayList<>();
    /**
     * Null until setRecord runs; every listener and validateInput read it.
     */
    private Visit visit;
    /**
     * Set when a visit without an index changes, since only stored visits are written at once.
     */
    private boolean unsavedChanges;

    /**
     * Passing the layout id lets Fragment inflate fragment_visit itself. registerForActivityResult
     * has to be called before the fragment is created, so the launcher is registered in the
     * constructor.
     */
    public VisitFragment() {
        super(R.layout.fragment_visit);
        patientLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onPatientResult
        );
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Kept in a field because the anonymous listeners and dialogs below all need it.
        context = requireContext();

        dateText = view.findViewById(R.id.tv_date);
        allDaySwitch = view.findViewById(R.id.sw_all_day);
        startTimeLayout = view.findViewById(R.id.ll_start_time);
        startTimeText = view.findViewById(R.id.tv_start_time);
        endTimeLayout = view.findViewById(R.id.ll_end_time);
        endTimeText = view.findViewById(R.id.tv_end_time);
        patientSpinner = view.findViewById(R.id.spinner_patient);
        doctorSpinner = view.findViewById(R.id.spinner_doctor);
        reasonText = view.findViewById(R.id.tv_reason);
        observationText = view.findViewById(R.id.tv_observation);
        tcmDiagnosisText = view.findViewById(R.id.tv_tcm_diagnosis);
        wmDiagnosisText = view.findViewById(R.id.tv_wm_diagnosis);
        treatmentText = view.findViewById(R.id.tv_treatment);
        prescriptionText = view.findViewById(R.id.tv_prescription);
        efficacyText = view.findViewById(R.id.tv_efficacy);
        notesText = view.findViewById(R.id.tv_notes);
        dateErrorIcon = view.findViewById(R.id.iv_date_check_result);
        startTimeErrorIcon = view.findViewById(R.id.iv_start_time_check_result);
        endTimeErrorIcon = view.findViewById(R.id.iv_end_time_check_result);
        patientErrorIcon = view.findViewById(R.id.iv_patient_error);
        doctorErrorIcon = view.findViewById(R.id.iv_doctor_error);

        // Opens a date picker at the stored date, or at today when the date is empty or parseDate
        // returns null.
        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // An empty date skips parsing; a date that does not parse also ends up as null and
                // falls back below.
                Calendar calendar = visit.date.isEmpty()
                        ? null
                        : FormatUtils.parseDate(visit.date);

                if (calendar == null) {
                    calendar = Calendar.getInstance();
                }

                int nowYear = calendar.get(Calendar.YEAR);
                int nowMonth = calendar.get(Calendar.MONTH);
                int nowDay = calendar.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog dialog = new DatePickerDialog(
                        context,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year, int month, int day) {

                                Calendar calendar = Calendar.getInstance();
                                // DatePicker gives a zero-based month, the same base that
                                // Calendar.set expects.
                                calendar.set(year, month, day);

                                visit.date = FormatUtils.formatDate(calendar);
                                // Saved before the screen text changes; for a visit with no index
                                // this only sets unsavedChanges.
                                saveVisit();

                                dateText.setText(visit.date);
                                // Hides any error mark that validateInput put on the date.
                                dateErrorIcon.setVisibility(View.INVISIBLE);
                            }
                        },
                        nowYear,
                        nowMonth,
                        nowDay
                );

                dialog.show();
            }
        });

        allDaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                // setRecord calls setChecked, which fires this listener. Comparing with allDay
                // first keeps that call from clearing times or saving when the state already
                // matches.
                if (isChecked) {

                    if (visit.allDay == 0) {

                        visit.allDay = 1;

                        // Times are cleared because validateInput checks them only when allDay is
                        // 0, so an all-day visit needs none.
                        visit.startTime = "";
                        visit.endTime = "";

                        saveVisit();

                        startTimeText.setText("");
                        endTimeText.setText("");

                        startTimeLayout.setVisibility(View.GONE);
                        endTimeLayout.setVisibility(View.GONE);
                    }
                }

                else {
                    if (visit.allDay == 1) {
                        visit.allDay = 0;
                        saveVisit();

                        startTimeLayout.setVisibility(View.VISIBLE);
                        endTimeLayout.setVisibility(View.VISIBLE);

                        // The rows come back visible with empty times, and their error marks stay
                        // hidden until the next validateInput.
                        startTimeErrorIcon.setVisibility(View.INVISIBLE);
                        endTimeErrorIcon.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        // Opens the picker at the stored start time on the visit's date, or at the current time
        // when parseDateTime returns null.
        startTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Calendar calendar = FormatUtils.parseDateTime(
                        visit.date,
                        visit.startTime
                );

                if (calendar == null) {
                    calendar = Calendar.getInstance();
                }

                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);

                // false picks the 12-hour AM/PM picker.
                TimePickerDialog dialog = new TimePickerDialog(
                        context,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int hour, int minute) {

                                // The picked time is put on the visit's date, or today if the
                                // date does not parse, so it is compared with the end time on the
                                // same day.
                                Calendar calendar = FormatUtils.parseDate(visit.date);
                                if (calendar == null) {
                                    calendar = Calendar.getInstance();
                                }

                                calendar.set(Calendar.HOUR_OF_DAY, hour);
                                calendar.set(Calendar.MINUTE, minute);
                                // Seconds are zeroed so that none are left over from the current
                                // clock when parseDate returned null.
                                calendar.set(Calendar.SECOND, 0);

                                if (!visit.endTime.isEmpty()) {

                                    Calendar checkCalendar = FormatUtils.parseDateTime(
                                            visit.date,
                                            visit.endTime
                                    );

                                    if (checkCalendar != null) {
                                        // after is strict. Example: with end 10:00, picking 10:30
                                        // shows a toast and stores nothing, while 10:00 is
                                        // accepted.
                                        if (calendar.after(checkCalendar)) {
                                            Toast.makeText(context, getString(R.string.error_invalid_start_time), Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                    }
                                }

                                visit.startTime = FormatUtils.formatTime(calendar);

                                saveVisit();

                                startTimeText.setText(visit.startTime);
                                startTimeErrorIcon.setVisibility(View.INVISIBLE);
                            }
                        },
                        hour,
                        minute,
                        false
                );

                dialog.show();
            }
        });

        // Works like the start picker, turned around: the picked end must not come before a stored
        // start.
        endTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Calendar calendar = FormatUtils.parseDateTime(
                        visit.date,
                        visit.endTime
                );

                if (calendar == null) {
                    calendar = Calendar.getInstance();
                }

                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);

                TimePickerDialog dialog = new TimePickerDialog(
                        context,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int hour, int minute) {

                                Calendar calendar = FormatUtils.parseDate(visit.date);
                                if (calendar == null) {
                                    calendar = Calendar.getInstance();
                                }

                                calendar.set(Calendar.HOUR_OF_DAY, hour);
                                calendar.set(Calendar.MINUTE, minute);
                                calendar.set(Calendar.SECOND, 0);

                                if (!visit.startTime.isEmpty()) {

                                    Calendar checkCalendar = FormatUtils.parseDateTime(
                                            visit.date,
                                            visit.startTime
                                    );

                                    if (checkCalendar != null) {
                                        // before is strict. Example: start 09:00 accepts an end of
                                        // 09:00 but rejects 08:45 with a toast.
                                        if (calendar.before(checkCalendar)) {
                                            Toast.makeText(context, getString(R.string.error_invalid_end_time), Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                    }
                                }

                                // Stored only after passing the check, so a rejected pick leaves
                                // the old end time and its text in place.
                                visit.endTime = FormatUtils.formatTime(calendar);

                                saveVisit();

                                endTimeText.setText(visit.endTime);
                                endTimeErrorIcon.setVisibility(View.INVISIBLE);
                            }
                        },
                        hour,
                        minute,
                        false
                );

                dialog.show();
            }
        });

        // The patient spinner is always built; the doctor spinner only when DoctorDao has doctors.
        setupPatientSpinner();

        TableRow doctorRow = view.findViewById(R.id.tr_doctor);
        // With no doctors the row is hidden and the spinner gets no adapter. validateInput then
        // does not require a doctor.
        if (!DoctorDao.getInstance().isEmpty()) {
            setupDoctorSpinner();
        }
        else {
            doctorRow.setVisibility(View.GONE);
        }

        // Each text field opens the same text dialog, titled with the field's label.
        bindTextField(view, R.id.layout_reason, R.string.text_colon_reason, reasonText,
                text -> visit.reason = text);
        bindTextField(view, R.id.layout_observation, R.string.text_colon_observation, observationText,
                text -> visit.observation = text);
        bindTextField(view, R.id.layout_tcm_diagnosis, R.string.text_colon_tcm_diagnosis, tcmDiagnosisText,
                text -> visit.tcmDiagnosis = text);
        bindTextField(view, R.id.layout_wm_diagnosis, R.string.text_colon_wm_diagnosis, wmDiagnosisText,
                text -> visit.wmDiagnosis = text);
        bindTextField(view, R.id.layout_treatment, R.string.text_colon_treatment, treatmentText,
                text -> visit.treatment = text);
        bindTextField(view, R.id.layout_prescription, R.string.text_colon_prescription, prescriptionText,
                text -> visit.prescription = text);
        bindTextField(view, R.id.layout_efficacy, R.string.text_colon_efficacy, efficacyText,
                text -> visit.efficacy = text);
        bindTextField(view, R.id.layout_notes, R.string.text_colon_notes, notesText,
                text -> visit.notes = text);

        // onViewReady fires only after every view is bound, so a host may call setRecord from it.
        // A host without VisitListener throws ClassCastException here, which is caught and
        // logged, as is anything onViewReady itself throws.
        try {
            ((VisitListener)context).onViewReady();
        }
        catch (Exception e) {
            Log.d(LOG_TAG, "No listener implemented. Ignored");
        }
    }

    /**
     * Returns the same Visit object the listeners change, so the host sees every edit, written or
     * not.
     */
    public Visit getRecord() {
        return visit;
    }

    // Returns true when a required field is missing.
    public boolean validateInput() {
        // Every mark is hidden first so that only the field found below keeps a visible one.
        dateErrorIcon.setVisibility(View.INVISIBLE);
        startTimeErrorIcon.setVisibility(View.INVISIBLE);
        endTimeErrorIcon.setVisibility(View.INVISIBLE);
        patientErrorIcon.setVisibility(View.INVISIBLE);
        doctorErrorIcon.setVisibility(View.INVISIBLE);

        // Checked in the order date, start, end, patient, doctor, and only the first missing field
        // is reported.
        boolean valid = true;
        ImageView errorIcon = null;

        if (visit.date.isEmpty()) {
            Toast.makeText(context, getString(R.string.error_date_empty), Toast.LENGTH_SHORT).show();
            // Only the date and time marks get their image set here; the patient and doctor marks
            // keep the image from the layout.
            dateErrorIcon.setImageResource(R.drawable.baseline_error_24);
            errorIcon = dateErrorIcon;
            valid = false;
        }
        else if (visit.allDay == 0 && visit.startTime.isEmpty()) {
            Toast.makeText(context, getString(R.string.error_start_time_empty), Toast.LENGTH_SHORT).show();
            startTimeErrorIcon.setImageResource(R.drawable.baseline_error_24);
            errorIcon = startTimeErrorIcon;
            valid = false;
        }
        else if (visit.allDay == 0 && visit.endTime.isEmpty()) {
            Toast.makeText(context, getString(R.string.error_end_time_empty), Toast.LENGTH_SHORT).show();
            endTimeErrorIcon.setImageResource(R.drawable.baseline_error_24);
            errorIcon = endTimeErrorIcon;
            valid = false;
        }
        else if (visit.patientId == 0) {
            Toast.makeText(context, getString(R.string.error_patient_empty), Toast.LENGTH_SHORT).show();
            errorIcon = patientErrorIcon;
            valid = false;
        }
        else if (!DoctorDao.getInstance().isEmpty() && visit.doctorId == 0) {
            Toast.makeText(context, getString(R.string.error_doctor_empty), Toast.LENGTH_SHORT).show();
            errorIcon = doctorErrorIcon;
            valid = false;
        }

        if (!valid) {
            // Each branch that clears valid also sets errorIcon, so it is not null here.
            errorIcon.setVisibility(View.VISIBLE);
        }

        // Inverted: an empty date, for example, returns true.
        return !valid;
    }

    /**
     * With staticPatient the patient spinner is disabled, so the visit stays with the patient it
     * was opened for.
     */
    public void setRecord(Visit visit, boolean staticPatient) {
        // The visit is kept by reference, so every listener edits the caller's object.
        this.visit = visit;

        // An empty date leaves dateText as it is.
        if (!this.visit.date.isEmpty()) {
            dateText.setText(this.visit.date);
        }
        allDaySwitch.setChecked(this.visit.allDay == 1);
        // The listener skips a state that already matches, so it hides no rows for a stored
        // all-day visit: they are hidden here.
        if (this.visit.allDay == 1) {
            startTimeLayout.setVisibility(View.GONE);
            endTimeLayout.setVisibility(View.GONE);
        }
        startTimeText.setText(this.visit.startTime);
        endTimeText.setText(this.visit.endTime);

        // Relies on patients having been filled by setupPatientSpinner in onViewCreated.
        restorePatientSelection();
        // Disabling blocks only picks by the user; the selection restored just above stays.
        patientSpinner.setEnabled(!staticPatient);
        // May clear and save a doctorId that has no doctor in DoctorDao.
        restoreDoctorSelection();

        reasonText.setText(this.visit.reason);
        observationText.setText(this.visit.observation);
        tcmDiagnosisText.setText(this.visit.tcmDiagnosis);
        wmDiagnosisText.setText(this.visit.wmDiagnosis);
        treatmentText.setText(this.visit.treatment);
        prescriptionText.setText(this.visit.prescription);
        efficacyText.setText(this.visit.efficacy);
        notesText.setText(this.visit.notes);
    }

    /**
     * Set only by saveVisit for a visit without an index, and never cleared in this class.
     */
    public boolean hasUnsavedChanges() {
        return unsavedChanges;
    }

    /**
     * A patient must be chosen first, or a toast asks for one. The id goes as the patient_id
     * extra, and the result comes back to onPatientResult.
     */
    public void openPatientProfile() {
        if (visit.patientId == 0) {
            Toast.makeText(context, getString(R.string.text_select_patient_first), Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(context, EditPatientProfileActivity.class);
        intent.putExtra("patient_id", visit.patientId);
        patientLauncher.launch(intent);
    }

    /**
     * The whole row layout is the click target, and setter decides which Visit field gets the
     * confirmed text.
     */
    private void bindTextField(View view, int layoutId, int titleId, TextView textView, TextSetter setter) {
        LinearLayout layout = view.findViewById(layoutId);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTextDialog(titleId, textView, setter);
            }
        });
    }

    private void showTextDialog(int titleId, TextView textView, TextSetter setter) {
        // The title is the field's label string.
        TextEntryDialog dialog = new TextEntryDialog(context, getString(titleId));
        // The TextView always shows the field's stored text.
        dialog.setInitialText(textView.getText().toString());

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Dismissing without confirming leaves the text unchanged.
                if (!dialog.isConfirmed()) {
                    return;
                }

                textView.setText(dialog.getText());
                // Read back from the TextView so the stored text matches what is shown.
                setter.set(textView.getText().toString());
                saveVisit();
            }
        });

        dialog.show();
    }

    private void onPatientResult(ActivityResult result) {
        // Runs whatever the result code is. The names are re-read because the profile screen may
        // have changed them, and the selection is then put back.
        setupPatientSpinner();
        restorePatientSelection();
    }

    private void restorePatientSelection() {
        // Entry 0 is blank, so patient i sits at position i + 1. setSelection fires
        // onItemSelected, which finds the id already stored. If nothing matches, the spinner is
        // left as is.
        for (int i = 0; i < patients.size(); i++) {
            if (patients.get(i).id == visit.patientId) {
                patientSpinner.setSelection(i + 1);
                break;
            }
        }
    }

    /**
     * Only a positive id is looked up. An id with no doctor in DoctorDao is reset to 0 and saved.
     * This also covers a visit opened while no doctors exist, when the spinner has no adapter.
     */
    private void restoreDoctorSelection() {
        if (visit.doctorId > 0) {
            Doctor doctor = DoctorDao.getInstance().getDoctorById(visit.doctorId);
            if (doctor == null) {
                visit.doctorId = 0;
                // For a stored visit this writes the cleared id and shows the update toast.
                saveVisit();
                return;
            }
            // Same position scheme as the patients. setSelection fires onItemSelected, which then
            // finds the id already stored.
            for (int i = 0; i < doctors.size(); i++) {
                if (doctors.get(i).id == visit.doctorId) {
                    doctorSpinner.setSelection(i + 1);
                    break;
                }
            }
        }
    }

    /**
     * Reloads patients and replaces the adapter and listener on each call, which is how
     * onPatientResult refreshes the names.
     */
    private void setupPatientSpinner() {
        PatientDao.getInstance().loadAllPatients(patients);

        ArrayList<String> entries = new ArrayList<>();
        // Entry 0 is blank and means no patient. Each patient sits one position later here than
        // in patients, hence position - 1 below.
        entries.add("");
        for (Patient patient : patients) {
            entries.add(FormatUtils.joinWithSortOrder(context, patient.firstName, patient.lastName));
        }

        ArrayAdapter<String> patientAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, entries);
        patientAdapter.setDropDownViewResource(R.layout.spinner_item);
        patientSpinner.setAdapter(patientAdapter);

        patientSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The blank entry clears the patient. A save happens only when the id really
                // changes, so events that repeat the stored choice, such as those from
                // restorePatientSelection, write nothing.
                if (position == 0) {
                    if (visit.patientId != 0) {
                        visit.patientId = 0;
                        saveVisit();
                    }
                    return;
                }

                // position - 1 maps back into patients: position 3 is patients.get(2).
                Patient patient = patients.get(position - 1);
                if (visit.patientId != patient.id) {
                    visit.patientId = patient.id;
                    saveVisit();
                }
                // Hidden only for a real patient; picking the blank entry returned above and
                // leaves the mark as it was.
                patientErrorIcon.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Same steps as setupPatientSpinner, for doctors loaded through DoctorDao.loadAll. It is
     * called only when doctors exist.
     */
    private void setupDoctorSpinner() {
        DoctorDao.getInstance().loadAll(doctors);

        ArrayList<String> entries = new ArrayList<>();
        entries.add("");
        for (Doctor doctor : doctors) {
            entries.add(FormatUtils.joinWithSortOrder(context, doctor.firstName, doctor.lastName));
        }

        ArrayAdapter<String> doctorAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, entries);
        doctorAdapter.setDropDownViewResource(R.layout.spinner_item);
        doctorSpinner.setAdapter(doctorAdapter);

        doctorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The blank entry clears the doctor, and the id is written only if it was set.
                if (position == 0) {
                    if (visit.doctorId != 0) {
                        visit.doctorId = 0;
                        saveVisit();
                    }
                    return;
                }

                // The same index shift as for patients: position 1 is doctors.get(0).
                Doctor doctor = doctors.get(position - 1);
                if (visit.doctorId != doctor.id) {
                    visit.doctorId = doctor.id;
                    saveVisit();
                }
                // Hides the mark that validateInput shows when doctors exist but none is chosen.
                doctorErrorIcon.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    private void saveVisit() {
        // Only stored records (index above 0) are written, and every write shows a toast. A new
        // visit changes in memory only, which hasUnsavedChanges then reports.
        if (this.visit.index > 0) {
            // index is both the test for a stored record and the key for the update.
            VisitDao.getInstance().update(this.visit.index, this.visit);
            Toast.makeText(
                    context,
                    context.getResources().getText(R.string.text_record_updated),
                    Toast.LENGTH_SHORT).show();
        }
        else {
            // Set on each change to a visit with no index; nothing in this class resets it.
            unsavedChanges = true;
        }
    }

    /**
     * Final, and assigned in the constructor; each result it delivers goes to onPatientResult.
     */
    private final ActivityResultLauncher<Intent> patientLauncher;
}
