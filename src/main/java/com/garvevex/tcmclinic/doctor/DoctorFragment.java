/*
 * Displays one doctor's record and lets the user edit it section by section. Views are looked up
 * in onViewCreated, and then the host is asked through RefreshListener to supply the doctor via
 * setDoctor. That call must come after onViewCreated because it writes into those views. Each
 * tappable section opens a dialog, and on a confirmed or modified dismissal the fragment updates
 * or replaces its doctor. It then saves through DoctorDao, shows a toast, and refreshes only the
 * views of that section. The photo is changed through PhotoActivity, and the URI it returns
 * becomes doctor.photo.
 */
package com.garvevex.tcmclinic.doctor;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.garvevex.tcmclinic.FormatUtils;
import com.garvevex.tcmclinic.PhotoActivity;
import com.garvevex.tcmclinic.R;
import common.GenderFormatter;
import common.PatientFormDialog;

public class DoctorFragment extends Fragment {
    /**
     * Implemented by the host activity so it can hand over the doctor once this fragment's views
     * exist.
     */
    interface RefreshListener {
        void refresh();
    }

    private static final String logTag = DoctorFragment.class.getName();

    private Context context;

    /**
     * Null until setDoctor runs. Every dialog, refresh method and the photo click read it, so none
     * of them may run before the host calls setDoctor.
     */
    private Doctor doctor;

    private TextView nameView;
    private TextView doctorIdView;
    private TextView genderView;
    private TextView ageView;
    private TextView addressView;
    private TextView phoneView;
    private TextView emailView;
    private TextView notesView;
    private ImageView photoView;
    private TextView createDateView;

    private final ActivityResultLauncher<Intent> photoLauncher;

    public DoctorFragment() {
        super(R.layout.fragment_doctor);
        // The layout is passed to the Fragment constructor, so no onCreateView override is needed.
        // The photo launcher is registered here so that registration precedes the fragment
        // starting.
        photoLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), this::onPhotoPicked);
    }

    private void onPhotoPicked(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent resultData = result.getData();

            if (resultData != null) {
                // Only a result that carries a data URI changes the photo; an OK result without
                // data leaves the stored photo and the view untouched.
                if (resultData.getData() != null) {
                    doctor.photo = resultData.getData().toString();
                    saveDoctor();
                    refreshPhotoView();
                }
            }
        }
    }

    /**
     * Only the given and family names are read back from this dialog, so a phone edited in it is
     * not saved here.
     */
    private void showNameDialog() {
        final PatientFormDialog dialog = new PatientFormDialog(context,
                getString(R.string.title_edit_doctor), true);
        dialog.setValues(doctor.firstName, doctor.lastName, doctor.phone);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (!dialog.isConfirmed())
                    return;

                String firstName = dialog.getGivenName();
                String lastName = dialog.getFamilyName();

                // The doctor is saved only when at least one name actually changed, which avoids a
                // write and a toast when nothing was edited.
                if (!doctor.firstName.equals(firstName) || !doctor.lastName.equals(lastName)) {
                    doctor.firstName = firstName;
                    doctor.lastName = lastName;
                    saveDoctor();
                    refreshNameText();
                }
            }
        });
        dialog.show();
    }

    private void showBaseInfoDialog() {
        final DoctorBaseInfoDialog dialog = new DoctorBaseInfoDialog(context);
        dialog.setDoctor(doctor);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface di) {
                if (dialog.isModified()) {
                    // The dialog's doctor replaces the field. The photo view is refreshed as well
                    // because setAvatar draws from both photo and gender, and this dialog may
                    // change the gender.
                    doctor = dialog.getDoctor();
                    saveDoctor();
                    refreshDemographicsView();
                    refreshPhotoView();
                }
            }
        });
        dialog.show();
    }

    private void showContactDialog() {
        final DoctorContactInfoDialog dialog = new DoctorContactInfoDialog(context);
        dialog.setDoctor(doctor);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface di) {
                if (dialog.isModified()) {
                    // Only the address, phone and email views are refreshed, since this dialog's
                    // changes are confined to those fields.
                    doctor = dialog.getDoctor();
                    saveDoctor();
                    refreshContactText();
                }
            }
        });
        dialog.show();
    }

    private void showNotesDialog() {
        final DoctorNotesDialog dialog = new DoctorNotesDialog(context);
        dialog.setDoctor(doctor);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface di) {
                if (dialog.isModified()) {
                    doctor = dialog.getDoctor();
                    saveDoctor();
                    refreshNotesText();
                }
            }
        });
        dialog.show();
    }

    private void refreshDemographicsView() {
        genderView.setText(GenderFormatter.format(doctor.gender));
        ageView.setText(FormatUtils.ageFromBirthYear(doctor.dateOfBirth));
    }

    private void refreshContactText() {
        addressView.setText(doctor.address);
        phoneView.setText(doctor.phone);
        emailView.setText(doctor.email);
    }

    private void refreshNameText() {
        // Shows the family name first: last name "X" with first name "Y" displays as "X, Y".
        String name = doctor.lastName + ", " + doctor.firstName;
        nameView.setText(name);
    }

    private void refreshNotesText() {
        notesView.setText(doctor.notes);
    }

    private void refreshPhotoView() {
        // Gender is passed along with the photo so setAvatar can choose what to draw from both
        // values.
        FormatUtils.setAvatar(photoView, doctor.photo, doctor.gender);
    }

    private void saveDoctor() {
        // Writes the whole doctor object to the row keyed by doctor.id. The toast follows the
        // update call without looking at its outcome.
        DoctorDao.getInstance().update(doctor.id, doctor);
        Toast.makeText(context, context.getResources().getText(R.string.text_record_updated),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        // Cached here because the dialogs, toasts and intents all need a Context after the view
        // exists.
        context = getContext();
        nameView = rootView.findViewById(R.id.tv_name);
        doctorIdView = rootView.findViewById(R.id.tv_doctor_id);
        genderView = rootView.findViewById(R.id.tv_gender);
        ageView = rootView.findViewById(R.id.tv_age);
        addressView = rootView.findViewById(R.id.tv_address);
        phoneView = rootView.findViewById(R.id.tv_phone);
        emailView = rootView.findViewById(R.id.tv_email);
        notesView = rootView.findViewById(R.id.tv_notes);
        photoView = rootView.findViewById(R.id.iv_photo);
        createDateView = rootView.findViewById(R.id.tv_create_date);

        LinearLayout nameLayout = rootView.findViewById(R.id.layout_doctorName);
        nameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNameDialog();
            }
        });

        LinearLayout baseInfoLayout = rootView.findViewById(R.id.layout_base_info);
        baseInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBaseInfoDialog();
            }
        });

        LinearLayout contactLayout = rootView.findViewById(R.id.layout_contact_info);
        contactLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showContactDialog();
            }
        });

        LinearLayout notesLayout = rootView.findViewById(R.id.layout_notes);
        notesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNotesDialog();
            }
        });

        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PhotoActivity.class);
                // PhotoActivity receives the current photo and gender; a new photo comes back
                // through onPhotoPicked.
                intent.putExtra("photo_path", doctor.photo);
                intent.putExtra("photo_gender", doctor.gender);
                photoLauncher.launch(intent);
            }
        });

        // The cast throws ClassCastException when the host does not implement RefreshListener, and
        // that is logged and ignored. Because the catch covers every Exception, a failure inside
        // the host's refresh is swallowed the same way.
        try {
            ((RefreshListener) context).refresh();
        } catch (Exception e) {
            Log.d(logTag, "No listener implemented. Ignored");
        }
    }

    /**
     * Public entry point for the host; it needs the views from onViewCreated. The id and creation
     * date are set only here because no dialog edits them.
     */
    public void setDoctor(Doctor doctor) {
        this.doctor = doctor;
        doctorIdView.setText(String.valueOf(doctor.id));
        createDateView.setText(this.doctor.createDate);

        refreshNameText();
        refreshPhotoView();
        refreshDemographicsView();
        refreshContactText();
        refreshNotesText();
    }
}
