/*
 * Form fragment that shows and edits one Attachment's title, file and notes, and copies a picked
 * file into app-specific storage. The host supplies the record through setAttachment once
 * onViewCreated has called its LoadListener. The fragment keeps a clone of that record as the
 * baseline for hasUnsavedChanges. Each confirmed edit changes the shared record and, only when it
 * already has a database key, writes it back at once. Picking a file runs through filePicker,
 * onFilePicked and getDisplayName.
 */
package com.garvevex.tcmclinic.attachment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.garvevex.tcmclinic.FormatUtils;
import com.garvevex.tcmclinic.R;

import dialog.TextEntryDialog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AttachmentFragment extends Fragment {

    /**
     * Implemented by the host activity so it learns when the views exist and setAttachment can
     * fill them.
     */
    interface LoadListener {
        void onFragmentReady();
    }

    private static final String TAG = AttachmentFragment.class.getName();

    private Context context;

    private Attachment attachment;
    /**
     * Snapshot taken in setAttachment. Until then it stays null, which makes hasUnsavedChanges
     * return false.
     */
    private Attachment originalAttachment;

    private TextView titleView;
    private TextView filenameView;
    private TextView notesView;

    /**
     * Registered in a field initializer because the Activity Result API requires registration
     * before the fragment is created. Results are routed to onFilePicked.
     */
    private final ActivityResultLauncher<Intent> filePicker =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> onFilePicked(result));

    public AttachmentFragment() {
        super(R.layout.fragment_attachment);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        context = getContext();

        titleView = view.findViewById(R.id.tv_title);
        filenameView = view.findViewById(R.id.tv_filename);
        notesView = view.findViewById(R.id.tv_notes);

        LinearLayout titleLayout = view.findViewById(R.id.layout_title);
        titleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTitle();
            }
        });

        LinearLayout filenameLayout = view.findViewById(R.id.layout_filename);
        filenameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickFile();
            }
        });

        LinearLayout notesLayout = view.findViewById(R.id.layout_notes);
        notesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editNotes();
            }
        });

        // A host that does not implement LoadListener throws ClassCastException here. The
        // exception is caught and logged, leaving the form without a record.
        try {
            LoadListener listener = (LoadListener) context;
            listener.onFragmentReady();
        } catch (Exception e) {
            Log.d(TAG, "No listener implemented. Ignored");
        }
    }

    private void editNotes() {
        final TextEntryDialog dialog = new TextEntryDialog(context,
                context.getResources().getString(R.string.text_colon_notes));
        dialog.setInitialText(attachment.notes);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                 if (dialog.isConfirmed()) {
                     attachment.notes = dialog.getText();
                     saveChanges();
                     notesView.setText(attachment.notes);
                 }
            }
        });
        dialog.show();
    }

    private void editTitle() {
        final TextEntryDialog dialog = new TextEntryDialog(context,
                context.getResources().getString(R.string.text_colon_title));
        dialog.setInitialText(attachment.title);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (dialog.isConfirmed()) {
                    attachment.title = dialog.getText();
                    saveChanges();
                    titleView.setText(attachment.title);
                }
            }
        });
        dialog.show();
    }

    /**
     * Each failing step shows a toast and returns before attachment.filename is touched, so the
     * record only changes after a complete copy.
     */
    private void onFilePicked(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent intent = result.getData();
            if (intent != null) {
                Uri uri = intent.getData();
                boolean filenameValid;
                String displayName = "";
                if (uri != null) {
                    displayName = getDisplayName(uri);
                    filenameValid = !displayName.isEmpty();
                }
                else {
                    filenameValid = false;
                }

                if (!filenameValid) {
                    Toast.makeText(context, getString(R.string.error_invalid_file),
                            Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                // Construct unique filename for attachment
                String storageName = "ATT_" +
                        FormatUtils.currentTimestampForFileName() +
                        "_" +
                        new File(displayName).getName();

                // The storage name is "ATT_", a timestamp, "_" and the last path segment of the
                // display name. AttachmentAdapter reads the date between its first two
                // underscores, and setAttachment drops its first 20 characters to show the
                // original name, so this layout must stay in step with both.
                boolean created = false;
                File outputFile = null;
                File outputDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
                if (outputDir != null) {
                    String path = outputDir.getAbsolutePath() + File.separator + storageName;
                    outputFile = new File(path);
                    try {
                        // createNewFile returns false when a file of that name already exists;
                        // that is reported as a creation failure rather than overwriting the file.
                        created = outputFile.createNewFile();
                    }
                    catch (IOException e) {
                        // Indicate fail
                    }
                }

                if (!created) {
                    Toast.makeText(context, getString(R.string.error_create_file_failed),
                            Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                // Copy file from content to local storage
                try {
                    InputStream inputStream = context.getContentResolver().openInputStream(uri);
                    if (inputStream != null) {
                        OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
                        byte[] bytes = new byte[1024];
                        int read;
                        // Copies in 1024-byte chunks until read returns -1 at end of stream.
                        while ((read = inputStream.read(bytes)) > 0) {
                            outputStream.write(bytes, 0, read);
                        }
                        // Complete writing
                        outputStream.flush();
                        outputStream.close();

                        inputStream.close();
                    }
                    else {
                        created = false;
                    }
                }
                catch (Exception e) {
                    // Indicate fail
                    created = false;
                }

                if (!created) {
                    Toast.makeText(context, getString(R.string.error_copy_file_failed),
                            Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                // Save changes
                filenameView.setText(displayName);
                attachment.filename = storageName;
                saveChanges();
            }
        }
    }

    /**
     * For content URIs the name comes from the provider's DISPLAY_NAME column. If that yields
     * nothing, or the scheme is not content, the last segment of the URI path is used; for
     * example, a path ending in /docs/scan.pdf gives scan.pdf.
     */
    private String getDisplayName(Uri uri) {
       String result = "";
       if (uri.getScheme() != null && uri.getScheme().equals("content")) {
           Cursor cursor = context
                   .getContentResolver()
                   .query(uri,
                           null,
                           null,
                           null,
                           null);
           if (cursor != null && cursor.moveToFirst()) {
               try {
                   // getColumnIndex gives -1 when the column is absent, and getString then throws.
                   // The exception is logged, and the path fallback below supplies the name.
                   result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
               }
               catch (Exception e) {
                   Log.d(TAG, "Failed to query file name from uri");
               }
               finally {
                   cursor.close();
               }
           }
           else if (cursor != null) {
               cursor.close();
           }
       }
       if (result.isEmpty()) {
           result = uri.getPath();
           if (result != null) {
               int cut = result.lastIndexOf('/');
               if (cut != -1) {
                   result = result.substring(cut + 1);
               }
           }
       }
       return result;
    }

    private void pickFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // The external storage path is set as the intent data with a wildcard type.
        // CATEGORY_OPENABLE limits the choices to content that can be opened as a stream.
        Uri uri = Uri.parse(Environment.getExternalStorageDirectory().getPath());
        intent.setDataAndType(uri, "*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        filePicker.launch(Intent.createChooser(
                intent,
                getText(R.string.title_select_file)));
    }

    private void saveChanges() {
        // An index above 0 means the row already exists. A new record keeps index 0 and is only
        // inserted by the host, so edits to it stay in memory.
        if (attachment.index > 0L) {
            AttachmentDao.getInstance()
                    .update(attachment.index, attachment);

            Toast.makeText(context,
                    context.getResources().getText(R.string.text_record_updated),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks the title first, then the filename; either one empty gives a toast and null.
     * Otherwise it returns the live record, not a copy.
     */
    public Attachment getValidAttachment() {
        if (attachment.title.isEmpty()) {
            Toast.makeText(context, getString(R.string.error_title_empty),
                    Toast.LENGTH_SHORT)
                    .show();
            return null;
        }

        if (attachment.filename.isEmpty()) {
            Toast.makeText(context, getString(R.string.error_filename_empty),
                    Toast.LENGTH_SHORT)
                    .show();
            return null;
        }

        return attachment;
    }

    /**
     * Returns "" after a toast when no file is set, which callers treat as nothing to open or
     * print.
     */
    public String getFilename() {
        if (attachment.filename.isEmpty()) {
            Toast.makeText(context,
                    getString(R.string.error_filename_empty),
                    Toast.LENGTH_SHORT).show();
            return "";
        }
        return attachment.filename;
    }

    public void setAttachment(Attachment attachment) {
        this.attachment = attachment;
        try {
            // A shallow clone is enough because every copied field is a primitive or an immutable
            // String, and edits replace those strings rather than change them.
            this.originalAttachment = attachment.clone();
        } catch (CloneNotSupportedException e) {
            Log.e(TAG, "Object clone error");
        }

        titleView.setText(this.attachment.title);

        // Drops the first 20 characters of the stored name to show the original file name. A name
        // of 20 characters or fewer leaves the label as it was.
        if (this.attachment.filename.length() > 20) {
            String displayName = this.attachment.filename.substring(20);
            filenameView.setText(displayName);
        }

        notesView.setText(this.attachment.notes);
    }

    public boolean hasUnsavedChanges() {
        // For a stored record, edits have already been saved, so true here means the database row
        // changed.
        return originalAttachment != null && !attachment.contentEquals(originalAttachment);
    }
}
