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

/**
 * Full-list row: the date with a time range or the all-day text, then the patient name and the
 * doctor name.
 */
public class AppointmentAdapter extends ArrayAdapter<Appointment> {
    private final Context context;

    AppointmentAdapter(Context context, List<Appointment> appointments) {
        super(context, 0, appointments);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Check if an existing view is being reused, otherwise inflate the view
        Context context = getContext();
        // A recycled view is reused as it is; only the fields written below change.
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.list_appointment, parent, false);

        // Get the data item for this position
        Appointment appointment = getItem(position);
        if (appointment != null) {
            String text;
            TextView textView = convertView.findViewById(R.id.tv_date_time);
            text = appointment.date + " ";
            // Only allDay == 1 means all day. Any other value shows "start-end", e.g.
            // "09:00-10:30".
            if (appointment.allDay == 1)
                text += context.getResources().getText(R.string.text_all_day);
            else
                text += appointment.startTime + "-" + appointment.endTime;
            textView.setText(text);

            textView = convertView.findViewById(R.id.tv_patient);
            // A positive patientId takes the name from the patient record. Otherwise the names
            // typed into the appointment are shown.
            if (appointment.patientId > 0) {
                Patient patient =
                        PatientDao.getInstance().findPatientById(appointment.patientId);
                text = FormatUtils.joinWithSortOrder(context, patient.firstName, patient.lastName);
            } else
                text = FormatUtils.joinWithSortOrder(context, appointment.firstName, appointment.lastName);
            textView.setText(text);

            // The doctor line is written only when the id resolves to a stored doctor. It is
            // cleared first, since a recycled row still shows the doctor of the appointment it held.
            textView = convertView.findViewById(R.id.tv_doctor);
            textView.setText("");
            if (appointment.doctorId > 0) {
                DoctorDao dao = DoctorDao.getInstance();
                Doctor doctor = dao.getDoctorById(appointment.doctorId);
                if (doctor != null) {
                    text = FormatUtils.joinWithSortOrder(
                            this.context, doctor.firstName, doctor.lastName);
                    textView.setText(text);
                }
            }
        }

        // Return the completed view to render on screen
        return convertView;
    }
}
