/*
 * Shows an admin password prompt in one of three modes chosen by configure. Mode 1 saves a new
 * password; modes 2 and 3 check the input against an expected password, with mode 2 labelled as
 * the current password and mode 3 shown without a label. configure must run before show, since
 * show reads the mode for the label and the button behaviour. Once the dialog closes, the caller
 * reads isCancelled to tell Cancel apart from a successful entry.
 */
package com.garvevex.tcmclinic;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class PasswordDialog extends AlertDialog.Builder {
    private final Context context;
    /**
     * Stays 0 if configure is never called. Then no title is set, the label is left as laid out,
     * and OK compares against a null expected password, which never matches.
     */
    private int mode;
    /**
     * Used only in modes other than 1, where the input must equal it exactly.
     */
    private String expectedPassword;
    private boolean cancelled;

    PasswordDialog(Context context) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
        this.context = context;
        this.setView(R.layout.dialog_input_password);
        this.setPositiveButton(context.getString(R.string.button_ok), null);
        this.setNegativeButton(context.getString(R.string.button_cancel), null);
        // Only Cancel sets cancelled, so Back must not dismiss the dialog past the password check.
        this.setCancelable(false);
        this.cancelled = false;
    }

    void configure(int passwordMode, String passwd) {
        this.mode = passwordMode;
        this.expectedPassword = passwd;
        // A mode outside 1 to 3 leaves this at 0, so no title is set.
        int title = 0;
        // 1: set password, 2: change password, 3: enter password
        switch (passwordMode) {
            case 1:
                title = R.string.title_set_admin_passwd;
                break;
            case 2:
                title = R.string.title_change_admin_passwd;
                break;
            case 3:
                title = R.string.title_admin_passwd;
                break;
        }
        if (title > 0) {
            this.setTitle(title);
        }
    }

    boolean isCancelled() {
        return this.cancelled;
    }

    @Override
    public AlertDialog show() {
        AlertDialog dialog = super.create();
        dialog.show();
        // UI
        final EditText passwordField = dialog.findViewById(R.id.et_passwd);
        final TextView passwordError = dialog.findViewById(R.id.tv_passwd_error);
        final TextView passwordLabel = dialog.findViewById(R.id.tv_input_passwd);
        switch (this.mode) {
            case 3:
                // GONE removes the label's space entirely, leaving just the field.
                passwordLabel.setVisibility(View.GONE);
                break;
            case 1:
                passwordLabel.setText(context.getText(R.string.text_enter_password));
                break;
            case 2:
                passwordLabel.setText(context.getText(R.string.text_current_passwd));
                break;
        }
        // Button listeners
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String password = passwordField.getText().toString();
                // In mode 1 a password of four or more characters is saved and the dialog closes.
                // Shorter input shows the length message and keeps the dialog open.
                if (mode == 1) {
                    // Set password mode, check password length
                    if (password.length() >= 4) {
                        PrefsHelper.putString(context, "__admin_password__", password);
                        dialog.dismiss();
                        Toast.makeText(context, context.getText(R.string.text_set_passwd_success),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    passwordError.setText(context.getText(R.string.text_passwd_length_limit));
                } else {
                    // Change or enter passwd mode
                    if (password.equals(expectedPassword)) {
                        // Correct password
                        dialog.dismiss();
                        return;
                    }
                    passwordError.setText(context.getText(R.string.text_wrong_passwd));
                }
                // Reached only on failure. The error view appears with whichever message was set
                // above, and the dialog stays open for another try.
                passwordError.setVisibility(View.VISIBLE);
            }
        });
        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before dismiss, so anything run on dismissal that calls isCancelled already
                // sees true.
                cancelled = true;
                dialog.dismiss();
            }
        });
        return dialog;
    }
}
