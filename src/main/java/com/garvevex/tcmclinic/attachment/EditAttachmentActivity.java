/*
 * Shows a stored attachment for viewing and editing, identified by the "attachment_index" extra.
 * When the embedded AttachmentFragment reports ready, onFragmentReady loads the row and hands it
 * over; the fragment saves edits as they are confirmed. The menu deletes the row after
 * confirmation, opens the stored file in another app through a FileProvider URI, or prints PDFs
 * and JPEG images. RESULT_OK is set for the caller when the record was deleted or changed.
 */
package com.garvevex.tcmclinic.attachment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.garvevex.tcmclinic.R;

import java.io.File;

public class EditAttachmentActivity extends androidx.appcompat.app.AppCompatActivity implements AttachmentFragment.LoadListener {

    private final String TAG = EditAttachmentActivity.class.getName();

    private Context context;
    private AttachmentFragment fragment;

    /**
     * Database key read from the launch intent in onCreate; it is 0 when the extra is missing.
     */
    private long attachmentIndex;

    /**
     * Returns the lower-cased text after the last dot, or "" when there is no dot. For example,
     * "scan.final.PDF" gives "pdf".
     */
    private String getExtension(String filename) {
        if (filename.contains(".")) {
            return filename
                    .substring(filename.lastIndexOf(".") + 1)
                    .toLowerCase();
        }
        return "";
    }

    /**
     * A file counts as printable when its extension maps to application/pdf or to a MIME type
     * containing "image/jp", such as image/jpeg for jpg or jpeg.
     */
    private boolean isPrintable(String filename) {
        MimeTypeMap mtp = MimeTypeMap.getSingleton();
        String extension = getExtension(filename);
        String mimeType = mtp.getMimeTypeFromExtension(extension);
        return mimeType != null &&
                (mimeType.equals("application/pdf") || mimeType.contains("image/jp"));
    }

    /**
     * Resolves the name under the app-specific Documents directory, where AttachmentFragment
     * stores its copies. It returns quietly if the name is empty or the directory is unavailable.
     */
    private void openFile(String filename) {
        if (filename.isEmpty()) {
            return;
        }
        File file;
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        if (directory != null) {
            String path = directory.getAbsolutePath() + File.separator + filename;
            file = new File(path);
        }
        else {
            return;
        }

        if (file.exists()) {
            MimeTypeMap myMime = MimeTypeMap.getSingleton();
            String mimeType = myMime.getMimeTypeFromExtension(getExtension(filename));

            Intent intent = new Intent(Intent.ACTION_VIEW);
            int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP;
            flags |= Intent.FLAG_ACTIVITY_NEW_TASK;
            intent.setFlags(flags);

            Uri filePathUri = FileProvider.getUriForFile(this.context,
                    context
                            .getApplicationContext()
                            .getPackageName() + ".provider", file);

            intent.setDataAndType(filePathUri, mimeType);

            // Lets the receiving app read this content URI for the duration of the request.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(intent);
            }
            catch (ActivityNotFoundException e) {
                // Chooses the message by MIME type: a PDF-reader hint for PDFs, an office-suite
                // hint for Word formats, and otherwise a generic cannot-open notice.
                CharSequence text;
                if (mimeType != null && mimeType.equals("application/pdf")) {
                    text = context.getText(R.string.error_install_pdf_reader);
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                }
                else if (mimeType != null &&
                            (mimeType.equals("application/msword") ||
                                mimeType.contains("application/vnd.openxmlformats-officedocument"))) {
                    text = context.getText(R.string.error_install_msoffice);
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                }
                else {
                    text = context.getText(R.string.error_cannot_open_file);
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                }
            }
            catch (Exception e) {
                Log.d(TAG, e.toString());
                CharSequence text = context.getText(R.string.error_cannot_open_file);
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        }
        else {
            Toast.makeText(context,
                    context.getText(R.string.error_file_not_exist),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rejects names that isPrintable refuses, then looks up the file in the same directory as
     * openFile.
     */
    private void printFile(String filename) {
        if (filename.isEmpty()) {
            return;
        }

        if (!isPrintable(filename)) {
            Toast.makeText(context,
                    context.getText(R.string.error_cannot_print_file),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        File file;
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        if (directory != null) {
            String path = directory.getAbsolutePath() + File.separator + filename;
            file = new File(path);
        }
        else {
            return;
        }

        if (file.exists()) {
            MimeTypeMap myMime = MimeTypeMap.getSingleton();
            String mimeType = myMime.getMimeTypeFromExtension(getExtension(filename));
            if (mimeType == null) {
                return;
            }

            // PDFs go to the system print service with an AttachmentPrintAdapter for the file.
            // Errors from the call are only logged.
            if (mimeType.equals("application/pdf")) {
                // Print PDF document
                PrintManager printManager = (PrintManager) this.context
                        .getSystemService(Context.PRINT_SERVICE);

                try {
                    //noinspection DataFlowIssue
                    printManager
                            .print(
                                    "Printing...",
                                    new AttachmentPrintAdapter(file),
                                    new PrintAttributes.Builder().build());
                }
                catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
            else if (mimeType.equals("image/jpeg")) {
                // Print JPEG image
                androidx.print.PrintHelper printHelper = new androidx.print.PrintHelper(this.context);
                // Fit the image to the page
                printHelper.setScaleMode(androidx.print.PrintHelper.SCALE_MODE_FIT);

                // JPEGs are printed by PrintHelper from a FileProvider URI, scaled to fit the
                // page.
                Uri filePathUri = FileProvider.getUriForFile(this.context,
                        context
                                .getApplicationContext()
                                .getPackageName() + ".provider",
                        file);

                try {
                    printHelper.printBitmap("Printing...", filePathUri);
                }
                catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
    }

    /**
     * Called by the fragment once its views exist, so setAttachment can fill them with the stored
     * row.
     */
    @Override
    public void onFragmentReady() {
        // Query attachment in database
        Attachment attachment = AttachmentDao
                .getInstance()
                .getById(attachmentIndex);

        fragment = (AttachmentFragment) getSupportFragmentManager()
                .findFragmentById(R.id.frag_attachment);

        // Update the view
        if (fragment != null)
            fragment.setAttachment(attachment);
    }

    @Override
    public void onBackPressed() {
        // Edits were already written by the fragment, so any difference from the loaded snapshot
        // means the row changed, and the caller gets RESULT_OK.
        if (fragment.hasUnsavedChanges()) {
            setResult(RESULT_OK, getIntent());
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_attachment);
        setTitle(R.string.title_attachment);
        context = this;

        // Extract data sent
        Intent intent = getIntent();
        attachmentIndex = intent.getLongExtra("attachment_index", 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_attachment, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_delete) {
            // Deletion waits for the Continue button. deleteById removes only the database row,
            // not the stored file.
            AlertDialog dialog = new AlertDialog.Builder(context).create();
            dialog.setTitle(getText(R.string.title_confirm));
            dialog.setMessage(getText(R.string.text_confirm_delete_attachment));
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getText(R.string.button_continue),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            AttachmentDao.getInstance().deleteById(attachmentIndex);
                            setResult(RESULT_OK, getIntent());
                            finish();
                        }
                    });
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getText(R.string.button_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            dialog.show();
        }
        else if (id == R.id.action_open_file) {
            // getFilename returns "" with a toast when no file is set, and both openFile and
            // printFile return at once on an empty name.
            openFile(fragment.getFilename());
        }
        else if (id == R.id.action_print_file) {
            printFile(fragment.getFilename());
        }

        return super.onOptionsItemSelected(item);
    }
}
