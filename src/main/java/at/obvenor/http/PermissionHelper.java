/*
 * Asks for coarse and fine location together when either is missing. It uses the activity
 * MyApplication currently reports and request code 100, which that activity gets back in
 * onRequestPermissionsResult. With no current activity it returns without asking, and the check
 * itself uses the application context.
 */
package at.obvenor.http;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import at.obvenor.MyApplication;

import java.lang.ref.WeakReference;

public class PermissionHelper {

    private static String[] cameraPermissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    public static void requestLocationPermission() {

        Context context = MyApplication.getContext();
        Activity activity = MyApplication.getActivity();
        final WeakReference<Activity> activityReference = new WeakReference<Activity>(activity);
        if (activityReference.get() == null) {
            return;
        }
        boolean notHaveLocationPermission = false;
        // The loop stops at the first missing permission, since one gap is enough to request both.
        for (String permission : locationPermissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                notHaveLocationPermission = true;
                break;
            }
        }

        if (notHaveLocationPermission) {
            ActivityCompat.requestPermissions(activityReference.get(),locationPermissions, 100);
        }

        activityReference.clear();
    }
}
