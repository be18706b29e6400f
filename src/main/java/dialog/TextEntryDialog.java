/*
 * Shows a dialog with one text field, filled from setInitialText or empty by default. When Done is
 * pressed it stores the field's text and marks the entry confirmed. Callers read getText and
 * isConfirmed after dismissal. The buttons and the field exist only after dialog.show(), so show()
 * fills the field and replaces the button handlers after showing.
 */
package dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garvevex.tcmclinic.R;

/**
 * Edits one text under the given title, in the shared dialog_edit_item layout and its et_item
 * field. Read isConfirmed and getText once the dialog has been dismissed.
 */
public class TextEntryDialog extends AlertDialog.Builder {
    private String text;
    private boolean confirmed;

    public TextEntryDialog(Context context, String title) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);

        setView(R.layout.dialog_edit_item);
        setTitle(title);
        // A null listener here only makes the button exist; the real handler is attached in
        // show().
        setPositiveButton(context.getString(R.string.button_done), null);
        setNegativeButton(context.getString(R.string.button_cancel), null);

        // Defaults so an unconfigured dialog opens empty and reports unconfirmed.
        text = "";
        confirmed = false;
    }

    public void setInitialText(String text) {
        this.text = text;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public String getText() {
        return text;
    }

    @Override
    public AlertDialog show() {
        final AlertDialog dialog = create();
        dialog.show();

        final EditText textField = dialog.findViewById(R.id.et_item);

        textField.setText(text);

        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Any text is accepted, including an empty one; there is no validation before
                    // confirming.
                    text = textField.getText().toString();
                    confirmed = true;
                    dialog.dismiss();
                }
            }
        );

        // Cancel keeps the initial text and leaves isConfirmed false.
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
