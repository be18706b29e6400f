/*
 * Shows one row per Patient with the name, ordered by FormatUtils.joinWithSortOrder, and the phone
 * number. getView inflates a row only when no recycled view is passed in, then fills its two
 * TextViews from the item at that position.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garvevex.tcmclinic.FormatUtils;
import com.garvevex.tcmclinic.R;
import com.garvevex.tcmclinic.patient.Patient;

import java.util.List;

/**
 * Resource id 0 is passed because getView inflates the row itself. Patient rows have the same
 * name and phone as doctor rows, so list_doctor is reused.
 */
public class PatientListAdapter extends ArrayAdapter<Patient> {
    public PatientListAdapter(Context context, List<Patient> patients) {
        super(context, 0, patients);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Context context = getContext();
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_doctor, parent, false);
        }
        Patient patient = getItem(position);
        // A null item leaves the row as it came in, so a recycled row keeps its earlier name and
        // phone.
        if (patient != null) {
            TextView tvName = convertView.findViewById(R.id.tv_name);
            TextView tvPhone = convertView.findViewById(R.id.tv_phone);
            tvName.setText(FormatUtils.joinWithSortOrder(context, patient.firstName, patient.lastName));
            tvPhone.setText(patient.phone);
        }

        return convertView;
    }
}
