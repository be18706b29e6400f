/*
 * Builds the dialog for changing or removing the admin password, stored in preferences under
 * "__admin_password__". The constructor only declares the layout and three buttons with null
 * handlers. show() creates and displays the dialog, then replaces each button's click handling.
 * Because of this, a validation failure keeps the dialog open instead of closing it as a default
 * button would.
 */
package com.garvevex.tcmclinic;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class ChangePasswordDialog extends AlertDialog.Builder {
    private final Context context;

    ChangePasswordDialog(Context context) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
        this.context = context;
        this.setView(R.layout.dialog_update_password);
        this.setTitle(R.string.title_change_admin_passwd);
        // The null listeners only make the buttons appear. The real handlers are attached in
        // show(), because a listener given here would dismiss the dialog on every click.
        this.setPositiveButton(context.getString(R.string.button_ok), null);
        this.setNegativeButton(context.getString(R.string.button_cancel), null);
        this.setNeutralButton(context.getString(R.string.text_remove_admin_passwd), null);
    }

    @Override
    public AlertDialog show() {
        AlertDialog dialog = super.create();
        // The dialog must be shown before findViewById and getButton, because its content views
        // and buttons do not exist until then.
        dialog.show();
        // UI
        final EditText newPasswordField = dialog.findViewById(R.id.et_new_passwd);
        final EditText confirmField = dialog.findViewById(R.id.et_retype_passwd);
        final TextView lengthErrorMsg = dialog.findViewById(R.id.tv_invalid_passwd_length);
        final TextView matchErrorMsg = dialog.findViewById(R.id.tv_passwd_not_match);
        // Button listeners
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String newPassword = newPasswordField.getText().toString();
                String confirmPassword = confirmField.getText().toString();
                CharSequence message;
                // Length is checked first, so a three-character entry reports only the length
                // error even if the two fields also differ. Either error toasts the same fix
                // message and leaves the dialog open.
                if (newPassword.length() < 4) {
                    lengthErrorMsg.setVisibility(View.VISIBLE);
                    matchErrorMsg.setVisibility(View.INVISIBLE);
                    message = context.getText(R.string.error_fix_error);
                } else if (newPassword.equals(confirmPassword)) {
                    // Saved only when the password has at least four characters and equals the
                    // retyped value, for example "1234" and "1234".
                    PrefsHelper.putString(context, "__admin_password__", newPassword);
                    dialog.dismiss();
                    message = context.getText(R.string.text_passwd_updated);
                } else {
                    lengthErrorMsg.setVisibility(View.INVISIBLE);
                    matchErrorMsg.setVisibility(View.VISIBLE);
                    message = context.getText(R.string.error_fix_error);
                }
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        neutralButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removal writes an empty string under the same key rather than deleting the
                // entry.
                PrefsHelper.putString(context, "__admin_password__", "");
                dialog.dismiss();
                Toast.makeText(context, context.getText(R.string.text_passwd_removed),
                        Toast.LENGTH_SHORT).show();
            }
        });
        return dialog;
    }
}
