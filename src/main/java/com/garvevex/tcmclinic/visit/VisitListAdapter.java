/*
 * Adapter that draws each visit as a row showing its date, its time span and its doctor's name. It
 * inflates list_visit_history itself, which is why 0 is passed as the layout to the ArrayAdapter
 * constructor. It reuses convertView when the list offers one.
 */
package com.garvevex.tcmclinic.visit;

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

import java.util.List;

public class VisitListAdapter extends ArrayAdapter<Visit> {

    VisitListAdapter(Context context, List<Visit> visits) {
        super(context, 0, visits);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = getContext();
        View rowView = convertView;

        if (rowView == null) {
            rowView = LayoutInflater.from(context).inflate(R.layout.list_visit_history, parent, false);
        }
        Visit visit = getItem(position);
        if (visit != null) {
            TextView dateTimeView = rowView.findViewById(R.id.tv_date_time);
            // Example: a visit with allDay 1 shows its date followed by the all-day label. Any
            // other allDay value shows the date followed by startTime-endTime.
            String text = visit.date + " ";
            if (visit.allDay == 1)
                text += context.getResources().getText(R.string.text_all_day);
            else
                text += visit.startTime + "-" + visit.endTime;
            dateTimeView.setText(text);

            // Runs one doctor lookup per row drawn. Ids of 0 or less skip the lookup. The line is
            // cleared first, since a recycled row still shows the doctor of the visit it held.
            TextView doctorView = rowView.findViewById(R.id.tv_doctor);
            doctorView.setText("");
            if (visit.doctorId > 0) {
               Doctor doctor = DoctorDao.getInstance().getDoctorById(visit.doctorId);
               if (doctor != null) {
                   doctorView.setText(FormatUtils.joinWithSortOrder(context, doctor.firstName, doctor.lastName));
               }
            }
        }
        return rowView;
    }
}
