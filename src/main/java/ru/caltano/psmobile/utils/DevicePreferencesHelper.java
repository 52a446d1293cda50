/*
 * Reads the saved ECG device choice and sampling rate from the app's private shared preferences.
 * The "scan_for_devices" value is a '#'-separated string whose third part is matched against the
 * runtime class names of PSApplication.registeredDevices. That matched device then supplies the
 * sampling rates offered as text entries. The current rate is read from "device_sampling_rate",
 * which is stored as a string.
 */
package ru.caltano.psmobile.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Objects;

import ru.caltano.psmobile.BTDevices.ECG.BaseECGBluetoothDevice;
import ru.caltano.psmobile.PSApplication;

public class DevicePreferencesHelper {

    public static boolean isDeviceSelected() {
        Context context = PSApplication.getAppContext();

        SharedPreferences sharedPreferences = context.getSharedPreferences("ru.caltano.psmobile_preferences", Context.MODE_PRIVATE);
        String name = sharedPreferences.getString("scan_for_devices", "");
        // A missing key reads as the empty default, so it counts as no selection just like a
        // stored empty string.
        return !Objects.equals(name, "");
    }

    public static BaseECGBluetoothDevice getDeviceByPreferences() {
        Context context = PSApplication.getAppContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("ru.caltano.psmobile_preferences", Context.MODE_PRIVATE);
        String name = sharedPreferences.getString("scan_for_devices", "");
        if (name.length() > 0) {
            int i = 0;
            // the third '#'-separated part holds the device class name
            String[] paramNames = name.split("#", 3);
            // Linear search for the first registered device whose class name matches; the instance
            // returned is the one held in the shared registeredDevices array.
            while (i < PSApplication.registeredDevices.length) {
                if (PSApplication.registeredDevices[i].getClass().getName().equals(paramNames[2]))
                    break;
                i++;
            }
            // i equals the array length only when no class name matched.
            if (i < PSApplication.registeredDevices.length)
                return PSApplication.registeredDevices[i];
            else
                return null;
        } else {
            return null;
        }
    }

    public static CharSequence[] getDeviceSamplingRateEntries() {
        int[] samplingRates;
        CharSequence[] entries;
        // Entries are null when nothing is selected or no registered class matches; rates {250,
        // 500} give entries "250" and "500".
        BaseECGBluetoothDevice device = getDeviceByPreferences();
        if (device != null) {
            samplingRates = device.getSupportedSamplingRates();
            entries = new CharSequence[samplingRates.length];
            for (int i = 0; i < samplingRates.length; ++i)
                entries[i] = Integer.toString(samplingRates[i]);
        } else
            entries = null;

        return entries;
    }

    public static int getCurrentDeviceSamplingRate() {
        Context context = PSApplication.getAppContext();
        SharedPreferences preferences = context.getSharedPreferences("ru.caltano.psmobile_preferences", Context.MODE_PRIVATE);
        // Falls back to 250 when the key is missing; a stored value that is not an integer makes
        // parseInt throw NumberFormatException.
        String value = preferences.getString("device_sampling_rate", "250");
        return Integer.parseInt(value);
    }


}
