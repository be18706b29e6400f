/*
 * Shows a read-only list of appointments supplied by the caller, under a title saying they are
 * other appointments on a date. When a positive doctor id is given, the title adds that doctor's
 * name and the rows hide their doctor line. Otherwise each row names its doctor.
 */
package com.garvevex.tcmclinic.appointment;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ListView;

import com.garvevex.tcmclinic.FormatUtils;
import com.garvevex.tcmclinic.R;
import com.garvevex.tcmclinic.doctor.Doctor;
import com.garvevex.tcmclinic.doctor.DoctorDao;

import java.util.ArrayList;

public class OtherAppointmentDialog extends AlertDialog.Builder {
    private final Context context;
    /**
     * True only when doctorId is 0 or below; passed on as AppointmentForDateAdapter's showDoctor
     * flag.
     */
    private final boolean showAllDoctors;

    private final ArrayList<Appointment> appointments;

    OtherAppointmentDialog(
        Context context, ArrayList<Appointment> appointments, long doctorId) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
        this.context = context;
        this.appointments = appointments;

        setView(R.layout.dialog_view_list);

        String title = context.getResources().getString(R.string.text_other_appointment_on);
        if (doctorId > 0) {
            showAllDoctors = false;
            DoctorDao dao = DoctorDao.getInstance();
            Doctor doctor = dao.getDoctorById(doctorId);
            title += context.getResources().getString(R.string.text_with_doctor);
            title += " " + FormatUtils.joinNameParts(context, doctor.firstName, doctor.lastName);
        }
        else {
            showAllDoctors = true;
        }

        setTitle(title);
    }

    @Override
    public AlertDialog show() {
        // The list view only exists once the dialog has been shown, so the adapter is attached
        // afterwards.
        AlertDialog dialog = super.create();
        dialog.show();

        ListView listView = dialog.findViewById(R.id.lv_items);
        AppointmentForDateAdapter adapter = new
                AppointmentForDateAdapter(context, appointments, showAllDoctors);
        listView.setAdapter(adapter);

        return dialog;
    }
}
