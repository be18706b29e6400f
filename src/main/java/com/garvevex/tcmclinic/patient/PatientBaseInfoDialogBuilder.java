/*
 * Shows an edit dialog for a patient's age, nation, occupation, gender and marital status. The
 * caller passes the patient to setPatient before show(). show() builds and displays the dialog,
 * fills the fields from the patient and replaces both button handlers. Done copies only differing
 * values into that same Patient object and records this in changed, which the caller reads through
 * isChanged after dismissal. Gender and marital status are kept in working fields that listeners
 * update. Text fields are read only when Done is clicked.
 */
package com.garvevex.tcmclinic.patient;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.garvevex.tcmclinic.FormatUtils;
import com.garvevex.tcmclinic.R;

public class PatientBaseInfoDialogBuilder extends AlertDialog.Builder {

    private final Context context;
    /**
     * Edited in place rather than copied, and dereferenced throughout show(), so setPatient must
     * come first.
     */
    private Patient patient;

    private Spinner maritalStatusSpinner;
    private ArrayAdapter<String> maritalStatusAdapter;

    /**
     * Working choice from the radio group: 0 for the male button, 1 for any other checked button;
     * written to the patient only on Done.
     */
    private int selectedGender;
    /**
     * Working index into the MaritalStatus options, updated by the spinner listener and committed
     * only on Done.
     */
    private int selectedMaritalStatus;

    /**
     * Becomes true on the first Done that alters a field; nothing resets it afterwards.
     */
    private boolean changed;

    PatientBaseInfoDialogBuilder(Context context) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
        this.context = context;
        setView(R.layout.dialog_patient_base_info);
        setTitle(R.string.title_edit_patient);
        // Listeners are null because show() replaces each button's click handler, and that handler
        // then has to dismiss the dialog itself.
        setPositiveButton(context.getString(R.string.button_done), null);
        setNegativeButton(context.getString(R.string.button_cancel), null);
        changed = false;
    }

    /**
     * Selects the first adapter item equal to status; if nothing matches, the spinner keeps its
     * current selection.
     */
    private void selectMaritalStatus(String status) {
        for (int i = 0; i < maritalStatusAdapter.getCount(); i++) {
            if (status.equals(maritalStatusAdapter.getItem(i))) {
                maritalStatusSpinner.setSelection(i);
                return;
            }
        }
    }

    /**
     * Called from show() after dialog.show(), since the views from setView are looked up on the
     * displayed dialog.
     */
    private void initMaritalStatusSpinner(final AlertDialog dialog) {
        maritalStatusAdapter = new ArrayAdapter<>(
                context,
                R.layout.spinner_item,
                MaritalStatus.getOptions());
        maritalStatusAdapter.setDropDownViewResource(R.layout.spinner_item);
        maritalStatusSpinner = dialog.findViewById(R.id.spinner_marriage_status);
        maritalStatusSpinner.setAdapter(maritalStatusAdapter);
        maritalStatusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String option = maritalStatusSpinner.getItemAtPosition(position).toString();
                // The adapter is backed by the same options list, so this index equals position;
                // for example "Married" at position 2 gives 2.
                selectedMaritalStatus = MaritalStatus.findOptionIndex(option);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });
    }

    public Patient getPatient() {
        return this.patient;
    }

    public boolean isChanged() {
        return this.changed;
    }

    public void setPatient(Patient patient) {
        this.patient = patient;
    }

    @Override
    public AlertDialog show() {
        final AlertDialog dialog = super.create();
        dialog.show();

        final EditText etAge = dialog.findViewById(R.id.et_age);
        final EditText etNation = dialog.findViewById(R.id.et_nation);
        final EditText etOccupation = dialog.findViewById(R.id.et_occupation);
        final RadioGroup rgGender = dialog.findViewById(R.id.rg_gender);

        // The stored date of birth is shown as an age; on Done the age text is turned back into a
        // date string and compared with the stored one.
        etAge.setText(FormatUtils.ageFromBirthYear(patient.dateOfBirth));
        etNation.setText(patient.nation);
        etOccupation.setText(patient.occupation);

        selectedGender = patient.gender;
        // Code 0 checks the male button; every other value checks female.
        rgGender.check(selectedGender == 0 ? R.id.rb_male : R.id.rb_female);
        rgGender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                selectedGender = checkedId == R.id.rb_male ? 0 : 1;
            }
        });

        // Seeded from the patient before the spinner is wired, so an untouched spinner leaves the
        // saved code unchanged on Done.
        selectedMaritalStatus = patient.marriageStatus;
        initMaritalStatusSpinner(dialog);
        // The saved code becomes its label, and the spinner is then selected by matching that
        // text.
        selectMaritalStatus(MaritalStatus.getOption(selectedMaritalStatus));

        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each field is written and flagged only when it differs, so Done with no edits
                // leaves changed false.
                if (patient.gender != selectedGender) {
                    patient.gender = selectedGender;
                    changed = true;
                }

                String dateOfBirth = FormatUtils.dateFromYearsAgo(etAge.getText().toString());
                if (!patient.dateOfBirth.equals(dateOfBirth)) {
                    patient.dateOfBirth = dateOfBirth;
                    changed = true;
                }

                String nation = etNation.getText().toString();
                if (!patient.nation.equals(nation)) {
                    patient.nation = nation;
                    changed = true;
                }

                String occupation = etOccupation.getText().toString();
                if (!patient.occupation.equals(occupation)) {
                    patient.occupation = occupation;
                    changed = true;
                }

                if (patient.marriageStatus != selectedMaritalStatus) {
                    patient.marriageStatus = selectedMaritalStatus;
                    changed = true;
                }

                // Explicit, because this handler replaces the default button behaviour that would
                // have closed the dialog.
                dialog.dismiss();
            }
        });

        // Cancel only closes the dialog; the working values are dropped and the patient is left
        // untouched.
        button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        return dialog;
    }

}
