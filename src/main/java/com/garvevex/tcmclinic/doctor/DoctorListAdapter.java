/*
 * Shows each Doctor in a list row as a name built by FormatUtils.joinWithSortOrder from the first
 * and last names, together with the doctor's phone.
 */
package com.garvevex.tcmclinic.doctor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garvevex.tcmclinic.FormatUtils;
import com.garvevex.tcmclinic.R;

import java.util.List;

public class DoctorListAdapter extends ArrayAdapter<Doctor> {
    DoctorListAdapter(Context context, List<Doctor> doctors) {
        // The resource id 0 is never used, because getView inflates list_doctor itself.
        super(context, 0, doctors);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Context context = getContext();
        if (convertView == null) {
            // A recycled row is reused as is and only refilled below, so a new view is inflated
            // only when none is offered.
            convertView = LayoutInflater.from(context).inflate(R.layout.list_doctor, parent, false);
        }
        Doctor doctor = getItem(position);
        if (doctor != null) {
            TextView tvName = convertView.findViewById(R.id.tv_name);
            TextView tvPhone = convertView.findViewById(R.id.tv_phone);
            tvName.setText(FormatUtils.joinWithSortOrder(context, doctor.firstName, doctor.lastName));
            tvPhone.setText(doctor.phone);
        }

        return convertView;
    }
}
