/*
 * Checks and requests the runtime permissions Bluetooth work needs, depending on the Android
 * version. From API 31 (S) on, BLUETOOTH_CONNECT and BLUETOOTH_SCAN must both be granted; on older
 * versions the Bluetooth check always passes. Fine location is checked only on API 29 and 30, and
 * requested through the activity when it is missing.
 */
package ru.caltano.psmobile.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtils {


    public static boolean checkBTPermission(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        } else {
            // Fails as soon as any listed permission is not granted.
            for (String permission : BLUETOOTH_PERMISSIONS) {
                if (ContextCompat.checkSelfPermission(ctx, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Does nothing when the launcher is null, when running below S, or when everything is already
     * granted. The user's answer arrives through the launcher's registered callback.
     */
    public static void requestBTPermissions(Context ctx, ActivityResultLauncher<String[]> requestBTP) {
        if (requestBTP != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (!checkBTPermission(ctx))
                    requestBTP.launch(BLUETOOTH_PERMISSIONS);
            }
        }
    }

    /**
     * The same array is both checked and requested, so an entry added here affects both.
     */
    public static String BLUETOOTH_PERMISSIONS[] = {
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN
    };

    public static boolean checkLocationPermissions(Context ctx, int requestCode){
        // Covers API 29 and 30 only, above P and below S.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && Build.VERSION.SDK_INT < Build.VERSION_CODES.S){

            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // ctx must be an Activity here because of the cast; the answer goes to that
                // activity's permission result callback with requestCode.
                ActivityCompat.requestPermissions((Activity) ctx, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
                return false;
            }

        }

        // True means granted, or that no check applies on this API level.
        return true;
    }

}
