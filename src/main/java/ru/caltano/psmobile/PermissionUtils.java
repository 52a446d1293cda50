/*
 * Checks and requests the runtime permissions needed for Bluetooth work: BLUETOOTH_CONNECT and
 * BLUETOOTH_SCAN from API level S on, and fine location only above P and below S. Below S the
 * Bluetooth methods treat the permissions as held. The request paths cast the Context to Activity,
 * so callers must pass an Activity. Answers arrive through that activity's permission result
 * callback under the given request code.
 */
package ru.caltano.psmobile;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtils {

    public static String[] BLUETOOTH_PERMISSIONS = new String[]{
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN
    };

    /**
     * Returns false as soon as either Bluetooth permission is missing.
     */
    public static boolean checkBTPermission(Context ctx)
    {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
            return true;

        for (String bluetoothPermission : BLUETOOTH_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(ctx, bluetoothPermission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    public static void requestBTPermissions(Context ctx, int requestId)
    {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
            return;

        if(!checkBTPermission(ctx))
        {
            ActivityCompat.requestPermissions((Activity)ctx, BLUETOOTH_PERMISSIONS, requestId);
        }
    }

    /**
     * This method both checks and requests, so false means a request was just started, not that
     * the user refused.
     */
    public static boolean checkLocationPermissions(Context ctx, int requestCode)
    {
        if((Build.VERSION.SDK_INT > Build.VERSION_CODES.P) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S))
        {
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions((Activity) ctx, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
                return false;
            }
        }
        return true;
    }
}
