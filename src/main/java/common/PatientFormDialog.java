package common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.garvevex.tcmclinic.FormatUtils;
import com.garvevex.tcmclinic.R;

/**
 * Asks for first name, last name and phone of a new patient or doctor. With nameOnly the phone
 * row is hidden and only the names are edited. Read isConfirmed and the values once the dialog has
 * been dismissed.
 */
public class PatientFormDialog extends AlertDialog.Builder {
    private final Context context;
    private final boolean nameOnly;
    private String givenName;
    private String familyName;
    private String phone;
    private boolean confirmed;

    public PatientFormDialog(Context context, CharSequence title, boolean nameOnly) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);

        this.context = context;
        this.nameOnly = nameOnly;

        setView(R.layout.dialog_patient_form);
        setTitle(title);
        setPositiveButton(context.getString(R.string.button_done), null);
        setNegativeButton(context.getString(R.string.button_cancel), null);

        givenName = "";
        familyName = "";
        phone = "";
        confirmed = false;
    }

    public void setValues(String givenName, String familyName, String phone) {
        this.givenName = givenName;
        this.familyName = familyName;
        this.phone = phone;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public String getPhone() {
        return phone;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    @Override
    public AlertDialog show() {
        // The dialog must be shown before findViewById and getButton return its views.
        final AlertDialog dialog = create();
        dialog.show();

        final EditText givenNameField = dialog.findViewById(R.id.et_first_name);
        final EditText familyNameField = dialog.findViewById(R.id.et_last_name);
        final EditText phoneField = dialog.findViewById(R.id.et_phone);

        givenNameField.setText(givenName);
        familyNameField.setText(familyName);
        phoneField.setText(phone);
        if (nameOnly) {
            dialog.findViewById(R.id.layout_phone).setVisibility(View.GONE);
        }

        // Done gets its own listener so it can keep the dialog open while a field is missing.
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String first = givenNameField.getText().toString();
                    String last = familyNameField.getText().toString();
                    if (first.isEmpty() || last.isEmpty()) {
                        Toast.makeText(context, context.getResources().getText(R.string.error_name_empty), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    String number = phone;
                    if (!nameOnly) {
                        number = phoneField.getText().toString();
                        if (number.isEmpty()) {
                            Toast.makeText(context, context.getResources().getText(R.string.error_phone_empty), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Stored formatted, the same way the contact dialogs store it, since the
                        // duplicate check matches the phone exactly.
                        number = FormatUtils.formatPhoneNumber(number);
                    }

                    givenName = first;
                    familyName = last;
                    phone = number;
                    confirmed = true;
                    dialog.dismiss();
                }
            }
        );

        // Cancel leaves the values as set and isConfirmed false.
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
