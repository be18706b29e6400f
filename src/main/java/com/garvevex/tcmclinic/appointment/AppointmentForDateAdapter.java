/*
 * Renders the appointments of one date as list rows showing the time span, the patient name and,
 * optionally, the doctor. Rows reuse recycled views, so each text field and the doctor line's
 * visibility are rewritten on every bind. The patient name comes from the stored patient when the
 * appointment links one, otherwise from the names kept in the appointment itself. showDoctor
 * decides whether the doctor line appears at all.
 */
package com.garvevex.tcmclinic.appointment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garvevex.tcmclinic.FormatUtils;
import com.garvevex.tcmclinic.R;
import com.garvevex.tcmclinic.doctor.Doctor;
import com.garvevex.tcmclinic.doctor.DoctorDao;
import com.garvevex.tcmclinic.patient.Patient;
import com.garvevex.tcmclinic.patient.PatientDao;

import java.util.List;

public class AppointmentForDateAdapter extends ArrayAdapter<Appointment> {
    private final Context context;
    /**
     * When false, the doctor line is hidden on every row; OtherAppointmentDialog passes false when
     * its list is tied to one doctor.
     */
    private final boolean showDoctor;

    AppointmentForDateAdapter(
        Context context, List<Appointment> appointments, boolean showDoctor) {
        super(context, 0, appointments);
        this.context = context;
        this.showDoctor = showDoctor;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Check if an existing view is being recycled, otherwise inflate the view
        Context context = getContext();
        if (convertView == null)
        convertView = LayoutInflater.from(context).inflate(
                R.layout.list_appointment_for_date, parent, false);

        // Get the data item for this position
        Appointment appointment = getItem(position);
        if (appointment != null) {
            TextView textView = convertView.findViewById(R.id.tv_time);
            // Only the value 1 means all day. Any other value shows the start and end times, e.g.
            // "09:00 - 09:30".
            if (appointment.allDay == 1)
                textView.setText("All day");
            else
                textView.setText(appointment.startTime + " - " + appointment.endTime);

            String patientName = "";
            textView = convertView.findViewById(R.id.tv_patient);
            // A positive patientId links a stored patient, whose current name is shown instead of
            // any name kept in the appointment.
            if (appointment.patientId > 0) {
                Patient patient =
                    PatientDao.getInstance().findPatientById(appointment.patientId);
                patientName = FormatUtils.joinWithSortOrder(context, patient.firstName, patient.lastName);
            } else {
                patientName = FormatUtils.joinWithSortOrder(context,
                    appointment.firstName, appointment.lastName);
            }
            textView.setText(patientName);
            textView = convertView.findViewById(R.id.tv_doctor);
            // Cleared first, since a recycled row still shows the doctor of the appointment it held.
            textView.setText("");

            // Visibility is set in both branches because a recycled row may have been hidden or
            // shown for its previous appointment. If the doctor id no longer resolves, the line
            // stays visible but empty.
            if (showDoctor && appointment.doctorId > 0) {
                textView.setVisibility(View.VISIBLE);
                DoctorDao dao = DoctorDao.getInstance();
                Doctor doctor = dao.getDoctorById(appointment.doctorId);
                if (doctor != null) {
                    // Unlike the patient line, the doctor name is built with joinNameParts and
                    // shown after a "Dr." prefix.
                    String doctorName =
                        FormatUtils.joinNameParts(context, doctor.firstName, doctor.lastName);
                    textView.setText("Dr. " + doctorName);
                }
            }
            else {
                textView.setVisibility(View.GONE);
            }
        }

        // Return the completed view to render on screen
        return convertView;
    }
}
