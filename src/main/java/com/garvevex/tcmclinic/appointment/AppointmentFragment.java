/*
 * Binds a form to one Appointment object and writes each user edit straight back into it,
 * persisting through AppointmentDatabase only when the appointment already has a positive index.
 * onViewCreated finds the views, wires every editor's listener and then calls onReady if the
 * context implements ReadyListener. setAppointment must come after that, because it fills those
 * views and keeps a clone as the baseline that hasChanged compares against. The date, time,
 * all-day, doctor, patient, reason and notes editors each change their own fields and call
 * saveAppointment, and most also clear their field's error icon. validateInput, hasChanged,
 * getAppointment and openPatientProfile are the entry points for the host.
 */
package com.garvevex.tcmclinic.appointment;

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
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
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

public class AppointmentFragment extends Fragment {

    /**
     * Callback the hosting context can implement to learn that the views are found and listeners
     * wired, the point after which setAppointment can fill them.
     */
    interface ReadyListener {
        void onReady();
    }

    private static final String LOG_TAG = AppointmentFragment.class.getName();

    private Context context;
    private TextView dateText;
    private EditText patientInput;
    private EditText phoneInput;
    private TextView reasonText;
    private TextView notesText;
    private Button existingAppointmentButton;
    private SwitchCompat allDaySwitch;
    private LinearLayout startTimeLayout;
    private TextView startTimeText;
    private LinearLayout endTimeLayout;
    private TextView endTimeText;
    private Spinner doctorSpinner;
    private ArrayAdapter<String> doctorAdapter;
    private ImageView dateErrorIcon;
    private ImageView startTimeErrorIcon;
    private ImageView endTimeErrorIcon;
    private ImageView patientErrorIcon;
    private ImageView doctorErrorIcon;
    private ImageView phoneErrorIcon;
    /**
     * The appointment being edited; every listener changes this object in place, and it is the
     * same reference that was passed to setAppointment.
     */
    private Appointment appointment;
    /**
     * Clone taken in setAppointment and assigned nowhere else, used only by hasChanged as the
     * unedited baseline.
     */
    private Appointment originalAppointment;

    public AppointmentFragment() {
        super(R.layout.fragment_appointment);
        // registerForActivityResult has to be called before the fragment is created, so the
        // launcher is registered here in the constructor rather than when openPatientProfile runs.
        patientLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onPatientResult
        );
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // requireContext throws if the fragment is not attached; the cached context is used later
        // by every dialog and toast.
        context = requireContext();

        patientInput = view.findViewById(R.id.et_patient);
        dateText = view.findViewById(R.id.tv_date);
        allDaySwitch = view.findViewById(R.id.sw_all_day);
        startTimeLayout = view.findViewById(R.id.ll_start_time);
        startTimeText = view.findViewById(R.id.tv_start_time);
        endTimeLayout = view.findViewById(R.id.ll_end_time);
        endTimeText = view.findViewById(R.id.tv_end_time);
        phoneInput = view.findViewById(R.id.et_phone);
        reasonText = view.findViewById(R.id.tv_reason);
        notesText = view.findViewById(R.id.tv_notes);
        dateErrorIcon = view.findViewById(R.id.iv_date_check_result);
        startTimeErrorIcon = view.findViewById(R.id.iv_start_time_check_result);
        endTimeErrorIcon = view.findViewById(R.id.iv_end_time_check_result);
        patientErrorIcon = view.findViewById(R.id.iv_patient_error);
        doctorErrorIcon = view.findViewById(R.id.iv_doctor_error);
        phoneErrorIcon = view.findViewById(R.id.iv_phone_error);
        existingAppointmentButton = view.findViewById(R.id.b_existing_appointment);
        doctorSpinner = view.findViewById(R.id.spinner_doctor);

        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // An empty stored date, or one that parseDate returns null for, falls back to
                // today so the picker always opens on a real day.
                Calendar calendar = appointment.date.isEmpty()
                        ? null
                        : FormatUtils.parseDate(appointment.date);

                if (calendar == null) {
                    calendar = Calendar.getInstance();
                }

                int nowYear = calendar.get(Calendar.YEAR);
                int nowMonth = calendar.get(Calendar.MONTH);
                int nowDay = calendar.get(Calendar.DAY_OF_MONTH);

                // Calendar's month goes to the picker unchanged because both count months from
                // zero, so January is 0 on both sides.
                DatePickerDialog dialog = new DatePickerDialog(
                        context,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year, int month, int day) {

                                // set(year, month, day) keeps the current time-of-day fields; only
                                // the date part is formatted and stored.
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(year, month, day);

                                appointment.date = FormatUtils.formatDate(calendar);
                                saveAppointment();

                                dateText.setText(appointment.date);
                                // Once a date exists the existing-appointments button is shown;
                                // setAppointment hides it when the stored date is empty.
                                existingAppointmentButton.setVisibility(View.VISIBLE);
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

                // The allDay guards make the handler act only on a real state change, so a
                // setChecked call that matches the stored value neither saves nor clears the
                // times.
                if (isChecked) {

                    if (appointment.allDay == 0) {

                        appointment.allDay = 1;

                        // Turning all-day on discards both times, so switching it back off shows
                        // empty time rows, and validateInput then requires them again.
                        appointment.startTime = "";
                        appointment.endTime = "";

                        saveAppointment();

                        startTimeText.setText("");
                        endTimeText.setText("");

                        startTimeLayout.setVisibility(View.GONE);
                        endTimeLayout.setVisibility(View.GONE);
                    }
                }

                else {
                    if (appointment.allDay == 1) {
                        appointment.allDay = 0;
                        saveAppointment();

                        startTimeLayout.setVisibility(View.VISIBLE);
                        endTimeLayout.setVisibility(View.VISIBLE);

                        startTimeErrorIcon.setVisibility(View.INVISIBLE);
                        endTimeErrorIcon.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        startTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // If the stored date and start time cannot be combined, the null result makes the
                // picker start at the current time.
                Calendar calendar = FormatUtils.parseDateTime(
                        appointment.date,
                        appointment.startTime
                );

                if (calendar == null) {
                    calendar = Calendar.getInstance();
                }

                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);

                // The final false asks the picker for a 12-hour clock rather than a 24-hour one.
                TimePickerDialog dialog = new TimePickerDialog(
                        context,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int hour, int minute) {

                                // The chosen time is placed on the appointment's own date so it
                                // compares with the end time on the same day.
                                Calendar calendar = FormatUtils.parseDate(appointment.date);
                                if (calendar == null) {
                                    calendar = Calendar.getInstance();
                                }

                                calendar.set(Calendar.HOUR_OF_DAY, hour);
                                calendar.set(Calendar.MINUTE, minute);
                                calendar.set(Calendar.SECOND, 0);

                                if (!appointment.endTime.isEmpty()) {

                                    Calendar checkCalendar = FormatUtils.parseDateTime(
                                            appointment.date,
                                            appointment.endTime
                                    );

                                    if (checkCalendar != null) {
                                        // Only a start strictly after the end is rejected, and
                                        // equal times pass. Example: with end 10:00, picking 10:30
                                        // shows the toast and leaves startTime unchanged, while
                                        // 10:00 is accepted.
                                        if (calendar.after(checkCalendar)) {
                                            Toast.makeText(context, getString(R.string.error_invalid_start_time), Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                    }
                                }

                                appointment.startTime = FormatUtils.formatTime(calendar);

                                saveAppointment();

                                startTimeText.setText(appointment.startTime);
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

        endTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Calendar calendar = FormatUtils.parseDateTime(
                        appointment.date,
                        appointment.endTime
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

                                Calendar calendar = FormatUtils.parseDate(appointment.date);
                                if (calendar == null) {
                                    calendar = Calendar.getInstance();
                                }

                                calendar.set(Calendar.HOUR_OF_DAY, hour);
                                calendar.set(Calendar.MINUTE, minute);
                                calendar.set(Calendar.SECOND, 0);

                                // No check runs while startTime is empty, so the first time chosen
                                // is always accepted.
                                if (!appointment.startTime.isEmpty()) {

                                    Calendar checkCalendar = FormatUtils.parseDateTime(
                                            appointment.date,
                                            appointment.startTime
                                    );

                                    if (checkCalendar != null) {
                                        // Mirror of the start check: with start 09:00, choosing
                                        // 08:45 shows the toast and leaves endTime unchanged,
                                        // while 09:00 is accepted.
                                        if (calendar.before(checkCalendar)) {
                                            Toast.makeText(context, getString(R.string.error_invalid_end_time), Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                    }
                                }

                                appointment.endTime = FormatUtils.formatTime(calendar);

                                saveAppointment();

                                endTimeText.setText(appointment.endTime);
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

        // Both the patient and phone fields open the same picker instead of taking typed text, so
        // their values come only from a chosen Patient.
        patientInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPatientPicker();
            }
        });

        phoneInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPatientPicker();
            }
        });

        TableRow doctorRow = view.findViewById(R.id.tr_doctor);
        // With no doctors stored the row is hidden and doctorAdapter is never created;
        // validateInput skips the doctor check in that case too.
        if (!DoctorDao.getInstance().isEmpty()) {
            setupDoctorSpinner(view);
        }
        else {
            doctorRow.setVisibility(View.GONE);
        }

        LinearLayout reasonLayout = view.findViewById(R.id.layout_reason);
        reasonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showReasonDialog();
            }
        });

        LinearLayout notesLayout = view.findViewById(R.id.layout_notes);
        notesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNotesDialog();
            }
        });

        existingAppointmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showExistingAppointments();
            }
        });

        // If the context does not implement ReadyListener the cast throws, and the catch logs at
        // debug level so the fragment still works without a listener.
        try {
            ((ReadyListener)context).onReady();
        }
        catch (Exception e) {
            Log.d(LOG_TAG, "No listener implemented. Ignored");
        }
    }

    public Appointment getAppointment() {
        return appointment;
    }

    // Returns true when a required field is missing.
    public boolean validateInput() {
        // Icons are reset first so an earlier failure's icon does not linger; the phone icon is
        // not among those reset.
        dateErrorIcon.setVisibility(View.INVISIBLE);
        startTimeErrorIcon.setVisibility(View.INVISIBLE);
        endTimeErrorIcon.setVisibility(View.INVISIBLE);
        patientErrorIcon.setVisibility(View.INVISIBLE);
        doctorErrorIcon.setVisibility(View.INVISIBLE);

        // The checks form an else-if chain, so only the first failing field is reported. Example:
        // with a date, allDay 0 and both times empty, only the start-time toast and icon appear.
        boolean valid = true;
        ImageView errorIcon = null;

        // Only the date and time icons get their image set here; the patient and doctor icons keep
        // whatever image the layout gives them.
        if (appointment.date.isEmpty()) {
            Toast.makeText(context, getString(R.string.error_date_empty), Toast.LENGTH_SHORT).show();
            dateErrorIcon.setImageResource(R.drawable.baseline_error_24);
            errorIcon = dateErrorIcon;
            valid = false;
        }
        else if (appointment.allDay == 0 && appointment.startTime.isEmpty()) {
            Toast.makeText(context, getString(R.string.error_start_time_empty), Toast.LENGTH_SHORT).show();
            startTimeErrorIcon.setImageResource(R.drawable.baseline_error_24);
            errorIcon = startTimeErrorIcon;
            valid = false;
        }
        else if (appointment.allDay == 0 && appointment.endTime.isEmpty()) {
            Toast.makeText(context, getString(R.string.error_end_time_empty), Toast.LENGTH_SHORT).show();
            endTimeErrorIcon.setImageResource(R.drawable.baseline_error_24);
            errorIcon = endTimeErrorIcon;
            valid = false;
        }
        else if (hasMissingPatientInfo()) {
            Toast.makeText(context, getString(R.string.error_patient_empty), Toast.LENGTH_SHORT).show();
            errorIcon = patientErrorIcon;
            valid = false;
        }
        else if (!DoctorDao.getInstance().isEmpty() && appointment.doctorId == 0) {
            Toast.makeText(context, getString(R.string.error_doctor_empty), Toast.LENGTH_SHORT).show();
            errorIcon = doctorErrorIcon;
            valid = false;
        }

        // errorIcon is non-null whenever valid is false, since every branch that clears valid also
        // sets it.
        if (!valid) {
            errorIcon.setVisibility(View.VISIBLE);
        }

        return !valid;
    }

    public void setAppointment(Appointment appointment) {
        this.appointment = appointment;

        try {
            // If cloning fails, originalAppointment keeps its earlier value, which is null on
            // first use, and hasChanged then reports false.
            this.originalAppointment = appointment.clone();
        } catch (CloneNotSupportedException e) {
            Log.e(LOG_TAG, "Object clone error");
        }

        if (this.appointment.date.isEmpty()) {
            existingAppointmentButton.setVisibility(View.INVISIBLE);
        }
        else {
            dateText.setText(this.appointment.date);
        }
        allDaySwitch.setChecked(this.appointment.allDay == 1);
        // The listener skips a state that already matches, so it hides no rows for a stored
        // all-day appointment: they are hidden here.
        if (this.appointment.allDay == 1) {
            startTimeLayout.setVisibility(View.GONE);
            endTimeLayout.setVisibility(View.GONE);
        }
        startTimeText.setText(this.appointment.startTime);
        endTimeText.setText(this.appointment.endTime);

        // A linked patient's name and phone are refreshed from PatientDao so the form shows
        // current data. If the lookup returns null, the stored names are shown as they are. The
        // patient field is filled only when a patient id is present.
        if (this.appointment.patientId != 0) {
            Patient patient = PatientDao.getInstance().findPatientById(this.appointment.patientId);
            if (patient != null) {
                if (!this.appointment.firstName.equals(patient.firstName)) {
                    this.appointment.firstName = patient.firstName;
                }
                if (!this.appointment.lastName.equals(patient.lastName)) {
                    this.appointment.lastName = patient.lastName;
                }
                if (!this.appointment.phone.equals(patient.phone)) {
                    this.appointment.phone = patient.phone;
                }
            }

            patientInput.setText(FormatUtils.joinWithSortOrder(
                    context,
                    this.appointment.firstName,
                    this.appointment.lastName
            ));

        }
        // This may reset a doctorId whose doctor no longer exists to 0 and save that change.
        restoreDoctorSelection();
        phoneInput.setText(this.appointment.phone);
        reasonText.setText(this.appointment.reason);
        notesText.setText(this.appointment.notes);

        // Any correction made above, such as refreshed patient data, differs from the clone taken
        // on entry, so it is saved at once.
        if (hasChanged()) {
            this.saveAppointment();
        }
    }

    /**
     * False until setAppointment has produced a clone; after that it compares the current object
     * with the baseline through isSameAs.
     */
    public boolean hasChanged() {
        return (originalAppointment != null && !appointment.isSameAs(originalAppointment));
    }

    /**
     * Requires a linked patient. The profile screen gets its id under the "patient_id" extra, and
     * its result is handled by onPatientResult.
     */
    public void openPatientProfile() {
        if (appointment.patientId == 0) {
            Toast.makeText(context, getString(R.string.text_select_patient_first), Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(context, EditPatientProfileActivity.class);
        intent.putExtra("patient_id", appointment.patientId);
        patientLauncher.launch(intent);
    }

    /**
     * The dismiss listener runs on every dismissal, so isConfirmed separates a confirmed entry
     * from a cancel, and only confirmed text is stored.
     */
    private void showNotesDialog() {
        TextEntryDialog dialog = new TextEntryDialog(context, getString(R.string.text_colon_notes));
        dialog.setInitialText(appointment.notes);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (!dialog.isConfirmed()) {
                    return;
                }

                notesText.setText(dialog.getText());
                // The value is read back from the TextView so the stored notes match exactly what
                // is displayed.
                appointment.notes = notesText.getText().toString();
                saveAppointment();
            }
        });

        dialog.show();
    }

    /**
     * Same flow as showNotesDialog, applied to the reason field.
     */
    private void showReasonDialog() {
        TextEntryDialog dialog = new TextEntryDialog(context, getString(R.string.text_colon_reason));
        dialog.setInitialText(appointment.reason);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (!dialog.isConfirmed()) {
                    return;
                }

                reasonText.setText(dialog.getText());
                appointment.reason = reasonText.getText().toString();
                saveAppointment();
            }
        });

        dialog.show();
    }

    private boolean hasMissingPatientInfo() {
        return appointment.firstName.isEmpty()
                || appointment.lastName.isEmpty()
                || appointment.phone.isEmpty();
    }

    /**
     * The result code is ignored: the patient is read again by id whatever the profile screen
     * returned, so edits made there reach the appointment. Nothing happens if the patient is no
     * longer found.
     */
    private void onPatientResult(ActivityResult result) {
        Patient patient = PatientDao.getInstance().findPatientById(appointment.patientId);
        if (patient != null) {
            applyPatient(patient);
        }
    }

    /**
     * Selection is matched by display name because the spinner entries are name strings; if two
     * doctors share a formatted name, the first matching entry is selected.
     */
    private void restoreDoctorSelection() {
        if (appointment.doctorId > 0) {
            Doctor doctor = DoctorDao.getInstance().getDoctorById(appointment.doctorId);
            if (doctor == null) {
                // A doctor id pointing to no stored doctor is cleared and saved, so validateInput
                // will ask for a new choice.
                appointment.doctorId = 0;
                saveAppointment();
                return;
            }
            String doctorName = FormatUtils.joinWithSortOrder(context, doctor.firstName, doctor.lastName);
            for (int i = 0; i < doctorAdapter.getCount(); i++) {
                if (doctorName.equals(doctorAdapter.getItem(i))) {
                    doctorSpinner.setSelection(i);
                    break;
                }
            }
        }
    }

    /**
     * With no patients stored there is nothing to pick, so a toast is shown instead of the dialog.
     */
    private void showPatientPicker() {
        if (PatientDao.getInstance().isEmpty()) {
            Toast.makeText(context, getString(R.string.text_no_patient_added), Toast.LENGTH_SHORT).show();
            return;
        }

        PatientSelectDialog dialog = new PatientSelectDialog(context);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                Patient patient = dialog.getSelectedPatient();

                // Dismissing the picker without a selection leaves the appointment and the error
                // icons untouched.
                if (patient == null) {
                    return;
                }

                applyPatient(patient);
                patientErrorIcon.setVisibility(View.INVISIBLE);
                phoneErrorIcon.setVisibility(View.INVISIBLE);
            }
        });

        dialog.show();
    }

    /**
     * The spinner list is offset by one: entry 0 is an empty string meaning no doctor, and entry i
     * maps to doctors.get(i - 1). Example: with doctors [A, B], position 2 stores B's id.
     */
    private void setupDoctorSpinner(View view) {
        ArrayList<Doctor> doctors = new ArrayList<>();
        DoctorDao.getInstance().loadAll(doctors);

        ArrayList<String> entries = new ArrayList<>();
        entries.add("");
        for (Doctor doctor : doctors) {
            entries.add(FormatUtils.joinWithSortOrder(context, doctor.firstName, doctor.lastName));
        }

        doctorAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, entries);
        doctorAdapter.setDropDownViewResource(R.layout.spinner_item);
        doctorSpinner.setAdapter(doctorAdapter);

        doctorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Both branches save only when the id actually changes, so reselecting the current
                // entry writes nothing.
                if (position == 0) {
                    if (appointment.doctorId != 0) {
                        appointment.doctorId = 0;
                        saveAppointment();
                    }
                    return;
                }

                Doctor doctor = doctors.get(position - 1);
                if (appointment.doctorId != doctor.id) {
                    appointment.doctorId = doctor.id;
                    saveAppointment();
                }
                // The icon is cleared only for a real doctor; choosing the blank entry leaves any
                // shown error icon in place.
                doctorErrorIcon.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * An appointment whose index is 0 or less is changed only in memory here: nothing is written
     * and no toast appears. Each write shows its own toast, so several saves in a row give several
     * toasts.
     */
    private void saveAppointment() {
        if (this.appointment.index > 0) {
            AppointmentDatabase.getInstance().update(this.appointment.index, this.appointment);
            Toast.makeText(
                    context,
                    context.getResources().getText(R.string.text_record_updated),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void applyPatient(Patient patient) {
        // Changes across all four fields are gathered first, so switching patients costs at most
        // one save.
        boolean shouldSave = false;

        if (appointment.patientId != patient.id) {
            shouldSave = true;
            appointment.patientId = patient.id;
        }

        if (!appointment.firstName.equals(patient.firstName)) {
            shouldSave = true;
            appointment.firstName = patient.firstName;
        }

        if (!appointment.lastName.equals(patient.lastName)){
            shouldSave = true;
            appointment.lastName = patient.lastName;
        }

        if (!appointment.phone.equals(patient.phone)) {
            shouldSave = true;
            appointment.phone = patient.phone;
        }

        if (shouldSave) {
            saveAppointment();
        }

        // The views are refreshed even when nothing changed, since the form may still show older
        // text.
        patientInput.setText(FormatUtils.joinWithSortOrder(
                context,
                patient.firstName,
                patient.lastName
        ));

        phoneInput.setText(patient.phone);
    }

    /**
     * A date is required because findConflicts searches using this appointment; the empty-result
     * message names the doctor when a doctorId is set.
     */
    private void showExistingAppointments() {
        if (appointment.date.isEmpty()) {
            Toast.makeText(context, getString(R.string.text_select_date_first), Toast.LENGTH_SHORT).show();
            return;
        }

        ArrayList<Appointment> results = new ArrayList<>();
        AppointmentDatabase.getInstance().findConflicts(results, appointment);

        if (results.isEmpty()) {
            String message = getString(R.string.text_no_appointment_on_this_date);
            if (appointment.doctorId > 0) {
                Doctor doctor = DoctorDao.getInstance().getDoctorById(appointment.doctorId);
                message += getString(R.string.text_with_doctor) + " "
                        + FormatUtils.joinNameParts(context, doctor.firstName, doctor.lastName);
            }
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            return;
        }

        // The dialog receives the found appointments and the current doctorId.
        OtherAppointmentDialog dialog = new OtherAppointmentDialog(context, results, appointment.doctorId);
        dialog.show();
    }

    /**
     * Final and assigned exactly once, in the constructor, before the fragment is created.
     */
    private final ActivityResultLauncher<Intent> patientLauncher;
}
