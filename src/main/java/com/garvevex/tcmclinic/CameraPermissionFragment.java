/*
 * Asks for the camera runtime permission on behalf of its host and reports the outcome. A caller
 * attaches the fragment, sets a PermissionGrantedListener, then calls checkCameraPermission. A
 * permission that is already granted returns true at once; otherwise the system prompt is
 * launched, false is returned, and the answer arrives later in the launcher callback.
 */
package com.garvevex.tcmclinic;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class CameraPermissionFragment extends Fragment {

    private Context hostContext;
    private PermissionGrantedListener permissionListener;
    // Register the permissions callback, handles the user's response to the camera permission request
    private final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
        @Override
        public void onActivityResult(Boolean isGranted) {
            // A grant is forwarded to the listener, so setPermissionListener must have been called
            // before the user answers; a denial only shows a toast.
            if (isGranted) {
                permissionListener.onPermissionGranted();
            } else {
                Toast.makeText(hostContext, "Camera permission is denied",
                        Toast.LENGTH_SHORT).show();
            }
        }
    });

    public boolean checkCameraPermission(int requestCode) {
        String permission = "";
        // Only request code 500 maps to a permission. Any other code leaves it empty, so the
        // method returns false without prompting.
        if (requestCode == 500) {
            permission = Manifest.permission.CAMERA;
        }
        if (!permission.isEmpty()) {
            if (ContextCompat.checkSelfPermission(this.hostContext, permission)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                // The answer comes back asynchronously, so false here means not yet granted rather
                // than denied.
                this.permissionLauncher.launch(permission);
            }
        }
        return false;
    }

    public void setPermissionListener(PermissionGrantedListener listener) {
        this.permissionListener = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the permission check and the denial toast, so both need the fragment to be
        // attached.
        this.hostContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.permissionListener = null;
    }

    public interface PermissionGrantedListener {
        void onPermissionGranted();
    }
}
