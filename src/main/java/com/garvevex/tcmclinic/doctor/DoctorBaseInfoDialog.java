/*
 * Edits a doctor's gender and age in a dialog and writes the changes straight into the Doctor
 * passed to setDoctor, which must be called before show. show builds and displays the dialog,
 * fills the age field and gender radio group from that Doctor, and replaces the button handlers.
 * Done copies the edited values back into the Doctor. The modified flag records whether anything
 * actually changed, so a caller can read isModified and getDoctor after the dialog closes.
 */
package com.garvevex.tcmclinic.doctor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.garvevex.tcmclinic.FormatUtils;
import com.garvevex.tcmclinic.R;

public class DoctorBaseInfoDialog extends AlertDialog.Builder {
    private final Context context;
    private Doctor doctor;
    private int gender;
    /**
     * Set false only in the constructor and never cleared, so once a change is saved it stays true
     * for later show calls on the same builder.
     */
    private boolean modified;

    DoctorBaseInfoDialog(Context context) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);

        this.context = context;

        setView(R.layout.dialog_doctor_base_info);
        setTitle(R.string.title_edit_doctor);
        // The null listeners only create the buttons; show installs the real handlers, because the
        // default handlers would dismiss the dialog on every click.
        setPositiveButton(context.getString(R.string.button_done), null);
        setNegativeButton(context.getString(R.string.button_cancel), null);

        modified = false;
    }

    public Doctor getDoctor() {
        return doctor;
    }

    public boolean isModified() {
        return modified;
    }

    public void setDoctor(Doctor doctor) {
        this.doctor = doctor;
    }

    @Override
    public AlertDialog show() {
        final AlertDialog dialog = create();
        // The dialog must be shown before findViewById and getButton are used, since its views and
        // buttons do not exist until then.
        dialog.show();

        final EditText ageField = dialog.findViewById(R.id.et_age);
        final RadioGroup genderGroup = dialog.findViewById(R.id.rg_gender);

        ageField.setText(FormatUtils.ageFromBirthYear(doctor.dateOfBirth));

        // gender: 0 is male, 1 is female
        gender = doctor.gender;
        // Any stored value other than 0 checks the female button, but gender keeps the stored
        // value until the user picks a button. For example, a stored 2 is written back unchanged.
        genderGroup.check(gender == 0 ? R.id.rb_male : R.id.rb_female);
        genderGroup.setOnCheckedChangeListener(
            new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int id) {
                    gender = id == R.id.rb_male ? 0 : 1;
                }
            }
        );

        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (doctor.gender != gender) {
                        doctor.gender = gender;
                        modified = true;
                    }

                    // The age text is converted back to a date string and compared with the stored
                    // one, so modified is set only when the two strings differ.
                    String dateOfBirth = FormatUtils.dateFromYearsAgo(ageField.getText().toString());
                    if (!doctor.dateOfBirth.equals(dateOfBirth)) {
                        doctor.dateOfBirth = dateOfBirth;
                        modified = true;
                    }

                    dialog.dismiss();
                }
            }
        );

        button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        button.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            }
        );

        return dialog;
    }
}
