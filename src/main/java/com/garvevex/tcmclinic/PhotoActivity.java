/*
 * Lets the user set, replace or clear one photo, starting from the path passed in as "photo_path",
 * and returns the chosen path to the caller. The camera writes straight into a new empty file in
 * the app's external Pictures directory through a FileProvider URI, while a gallery pick is copied
 * into such a file. In both cases tempPath names that file, and it becomes currentPath only when
 * the capture or copy succeeds. The camera is reached through CameraPermissionFragment, which
 * calls launchCamera back once permission is granted. Done returns currentPath, empty when
 * cleared; back asks for confirmation when the path has changed.
 */
package com.garvevex.tcmclinic;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PhotoActivity extends AppCompatActivity {
    private final String TAG = PhotoActivity.class.getName();

    private Context context;
    private ImageView imageView;
    /**
     * The newest file from createImageFile; it is kept across recreation because the camera result
     * can arrive in a new instance.
     */
    private String tempPath;
    private String originalPath;
    /**
     * An empty string means no photo. The value is compared with originalPath on back and returned
     * on Done.
     */
    private String currentPath;
    private int gender;

    private CameraPermissionFragment permissionFragment;

    /**
     * Registered as field initializers so both launchers exist before the activity starts, as the
     * Activity Result API requires.
     */
    private final ActivityResultLauncher<Intent> takePhotoLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onCameraResult
    );

    private final ActivityResultLauncher<Intent> pickImageLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onPickResult
    );

    private void launchCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            File file = createImageFile();
            // A null file means storage was unavailable or the name was taken; the camera is then
            // not opened.
            if (file == null) {
                return;
            }
            // The authority must match the FileProvider declared for the package under the name
            // packageName + ".provider", or getUriForFile throws.
            intent.putExtra(
                    MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, getPackageName() + ".provider", file)
            );
            takePhotoLauncher.launch(intent);
        } catch (IOException e) {
            Toast.makeText(context, getText(R.string.error_create_image_file_failed), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // Other failures, such as no camera app to handle the intent, are only logged.
            Log.d(TAG, e.toString());
        }
    }

    private File createImageFile() throws IOException {
        String timeStamp = FormatUtils.currentTimestampForFileName();
        // The name has no extension. Two calls within one timestamp produce the same name, so
        // createNewFile returns false and the method returns null.
        String imageFileName = "IMG_" + timeStamp;

        File storagePath = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        File file = null;
        if (storagePath != null) {
            File image = new File(storagePath.getAbsolutePath() + "/" + imageFileName);
            if (image.createNewFile()) {
                file = image;
            }
        }

        if (file != null) {
            // tempPath changes only when a new file was actually created, so a failed call leaves
            // it pointing at the previous file.
            tempPath = file.getAbsolutePath();
        }
        return file;
    }

    private void onCameraResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            // The camera has written into the file at tempPath, so the photo is accepted as is.
            currentPath = tempPath;
            FormatUtils.setAvatar(imageView, currentPath, gender);
        } else {
            // On cancel the empty file created before launch is removed.
            File file = new File(tempPath);
            if (file.exists()) {
                if (file.delete()) {
                    Log.d(TAG, "Temp file deleted");
                }
            }
        }
    }

    /**
     * Copies the picked content into a new private file, because the URI from the picker may not
     * stay readable after this activity ends. A cancelled pick returns before any file is created.
     */
    private void onPickResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            Intent resultIntent = result.getData();
            if (resultIntent == null) {
                return;
            }
            Uri uri = resultIntent.getData();
            if (uri == null) {
                return;
            }

            File file;
            try {
                file = createImageFile();
            } catch (IOException e) {
                Toast.makeText(context, getText(R.string.error_create_image_file_failed), Toast.LENGTH_SHORT).show();
                return;
            }
            if (file == null) {
                return;
            }

            try {
                InputStream inputStream = getContentResolver().openInputStream(uri);
                if (inputStream != null) {
                    OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = inputStream.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    out.flush();
                    out.close();
                    inputStream.close();
                }
            } catch (Exception e) {
                Toast.makeText(context, getText(R.string.error_copy_image_file_failed), Toast.LENGTH_SHORT).show();
                return;
            }
            // Reached only after the copy loop finished without an exception.
            currentPath = tempPath;
            FormatUtils.setAvatar(imageView, currentPath, gender);
        }
    }

    private void openGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        try {
            pickImageLauncher.launch(intent);
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    @Override
    public void onBackPressed() {
        // Any change, including clearing the photo, triggers the confirmation. The photo files
        // themselves are not touched when the user discards.
        if (!originalPath.equals(currentPath)) {
            AlertDialog messageDialog = new AlertDialog.Builder(context).create();
            messageDialog.setTitle(getText(R.string.title_warning));
            messageDialog.setMessage(getText(R.string.warning_confirm_discard_changes));
            messageDialog.setButton(
                    AlertDialog.BUTTON_POSITIVE, getText(R.string.button_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    }
            );
            messageDialog.setButton(
                    AlertDialog.BUTTON_NEGATIVE,
                    getText(R.string.button_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            dialog.dismiss();
                        }
                    }
            );
            messageDialog.show();
        } else {
            super.onBackPressed();
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_done:
                Intent intent = getIntent();
                // The caller receives the plain path as the result intent's data; an empty string
                // means the photo was removed.
                intent.setData(Uri.parse(currentPath));
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.action_take_photo:
                // When permission is already held the camera opens now. Otherwise returning false
                // ends handling here, and the fragment's listener launches the camera once the
                // user grants the permission.
                if (permissionFragment.checkCameraPermission(500)) {
                    launchCamera();
                } else {
                    return false;
                }
                break;
            case R.id.action_select_image:
                openGallery();
                break;
            case R.id.action_delete_image:
                // Only the path is cleared; the image file stays on disk.
                if (!currentPath.isEmpty()) {
                    currentPath = "";
                    FormatUtils.setAvatar(imageView, currentPath, gender);
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        setTitle(R.string.title_photo);
        context = this;

        Intent intent = getIntent();
        originalPath = intent.getStringExtra("photo_path");
        currentPath = originalPath;
        // A screen recreated while the camera or picker was open keeps its paths.
        if (savedInstanceState != null) {
            tempPath = savedInstanceState.getString("temp_path");
            currentPath = savedInstanceState.getString("current_path");
        }
        gender = intent.getIntExtra("photo_gender", 0);

        imageView = findViewById(R.id.iv_photo);
        FormatUtils.setAvatar(imageView, currentPath, gender);

        // Launch the camera once the permission has been granted. A recreated screen gets its
        // fragment back, which a pending permission answer goes to.
        if (savedInstanceState == null) {
            permissionFragment = new CameraPermissionFragment();
        } else {
            // After recreation, the fragment manager has already restored the fragment under this
            // tag, so reusing it keeps any pending permission request.
            permissionFragment = (CameraPermissionFragment) getSupportFragmentManager()
                    .findFragmentByTag("PermissionHandlerFragment");
        }
        // The listener is set on both new and restored fragments, on every create.
        permissionFragment.setPermissionListener(new CameraPermissionFragment.PermissionGrantedListener() {
            @Override
            public void onPermissionGranted() {
                launchCamera();
            }
        });
        if (savedInstanceState == null) {
            // Container id 0 adds the fragment without a view; it exists only to handle the
            // permission request.
            getSupportFragmentManager().beginTransaction()
                    .add(0, permissionFragment, "PermissionHandlerFragment")
                    .commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both paths are stored so that a pending camera result and an unsaved change survive
        // recreation.
        outState.putString("temp_path", tempPath);
        outState.putString("current_path", currentPath);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_photo, menu);
        return true;
    }
}
