/*
 * Shows the app's settings screen from an XML resource and keeps each preference's summary in step
 * with its stored value, checking numeric input before it is saved. Each of the two scan buttons
 * starts one Bluetooth search, for ECG devices or for printers, along the same path: make sure
 * Bluetooth is on, that location services are on (API 28 and up) and that location and Bluetooth
 * permissions are granted, then discover. BluetoothWrapper reports the found devices to
 * onDiscoveryFinished, and the user picks one. The chosen device is bonded first if needed;
 * onBondComplete then saves it as "title#address#class name" under its button's key. Saving an ECG
 * device rebuilds the sampling-rate list from DevicePreferencesHelper and stores that list's first
 * entry as the rate.
 */
package ru.caltano.psmobile;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.util.ArrayList;

import ru.caltano.psmobile.BTDevices.BaseBluetoothDevice;
import ru.caltano.psmobile.BTDevices.BluetoothWrapper;
import ru.caltano.psmobile.BTDevices.BondCompleteListener;
import ru.caltano.psmobile.BTDevices.ECG.BaseECGBluetoothDevice;
import ru.caltano.psmobile.utils.DevicePreferencesHelper;
import ru.caltano.psmobile.utils.PermissionUtils;

public class PSPreferencesFragment extends PreferenceFragmentCompat implements BluetoothWrapper.BluetoothDiscoveryFinishedReceiver, BondCompleteListener {
    /**
     * Location request codes passed to PermissionUtils.checkLocationPermissions;
     * onRequestPermissionsResult matches them together with the Bluetooth codes below to choose
     * which search to start.
     */
    private static final int REQUEST_FINE_LOCATION_ECG = 1;
    private static final int REQUEST_FINE_LOCATION_PRINTERS = 2;

    /**
     * Public Bluetooth permission request codes; onRequestPermissionsResult treats each one the
     * same as the location code of its own search.
     */
    public static final int REQUEST_BT_PERMISSIONS_ECG = 1101;
    public static final int REQUEST_BT_PERMISSIONS_PRINTERS = 1102;

    /**
     * Looked up again on each scan-button click and read by enableBTResultLauncher, so that
     * callback sees the adapter of the most recent click.
     */
    protected BluetoothAdapter mBluetoothAdapter;
    /**
     * Bound to the main looper, so posted work runs on the UI thread after the current callback
     * returns.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by startDiscovery or startPrinterDiscovery and dismissed in onDiscoveryFinished, so
     * discovery must be started through those methods before any result arrives.
     */
    private ProgressDialog discoveryWaitDialog;
    /**
     * The device picked while its bond is still pending; onBondComplete saves it. Picking a new
     * device before the bond ends replaces it.
     */
    BaseBluetoothDevice bondingDevice;
    /**
     * Accepts only digit strings and writes the summary as a seconds label, so "15" shows the
     * str_x_seconds text with 15 in it. Returning false for anything else, such as "1.5" or "-3",
     * keeps the old stored value.
     */
    Preference.OnPreferenceChangeListener numberCheckListener = (preference, newValue) -> {
        boolean isCorrectNumber= numberCheck(newValue);
        if (isCorrectNumber)
            preference.setSummary(String.format(getString(R.string.str_x_seconds), newValue));
        return isCorrectNumber;
    };
    /**
     * Accepts every change. The summary updates only for a digits-only value of 11 to 13
     * characters: "79991234567" has 11 digits and is shown, while "12345" is stored but the
     * summary stays as it was.
     */
    Preference.OnPreferenceChangeListener telephoneCheckListener = (preference, newValue) -> {
        boolean isCorrectCount = numberCheck(newValue);
        if(isCorrectCount) {
            int countLimit = newValue.toString().length();
            if (countLimit >= 11 && countLimit <= 13) {
                preference.setSummary(newValue.toString());
                return true;
            }
        }
        return true;
    };
    /**
     * The checkbox's new value sets whether print_record_duration can be edited: checked enables
     * it. The change is posted to the main handler, so it runs after this listener returns.
     */
    Preference.OnPreferenceChangeListener limitPrintingDurationListener = (preference,newValue)->{
        mHandler.post(()->{
            boolean c= (Boolean) newValue;
            ((EditTextPreference)findPreference("print_record_duration")).setEnabled(c);
        });
        return true;
    };
    /**
     * The value is clamped to 1..12 and the clamped value is stored, so "20" is stored as 12, as
     * the summary shows. Returning false keeps the typed value from overwriting it.
     */
    Preference.OnPreferenceChangeListener channelsCheckListener = (preference, newValue) -> {
        boolean isCorrect= numberCheck(newValue);
        if(isCorrect){
            // numberCheck admits only digits, so the parse cannot fail. Even a 30-digit string
            // parses as a double and clamps to 12 instead of overflowing an int parse; "0" is
            // raised to 1.
            int channels = (int) Math.min(Double.parseDouble((String)newValue), 12);
            if(channels < 1)
                channels = 1;
            preference.setSummary(String.format(getString(R.string.str_x_channels), String.valueOf(channels)));
            ((EditTextPreference) preference).setText(String.valueOf(channels));
        }
        return false;
    };




    /**
     * ECG scan button. The adapter is missing: the app closes. Bluetooth is off: a request to turn
     * it on, which needs the Bluetooth permission first. Bluetooth is on: the ECG search starts
     * directly.
     */
    private final Preference.OnPreferenceClickListener scanClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                showNoBluetoothDialog();
            } else if (!mBluetoothAdapter.isEnabled()) {
                if (PermissionUtils.checkBTPermission(getContext())) {
                    Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // Cleared before launching, so the enable-Bluetooth result resumes the ECG
                    // search, not the printer search.
                    printerScanRequested = false;
                    enableBTResultLauncher.launch(enableBTIntent, new ActivityOptionsCompat() {
                    });
                } else {
                    PermissionUtils.requestBTPermissions(getContext(), null);
                }
            } else {
                findDevices();
            }
            return false;
        }
    };

    /**
     * Printer scan button; follows the same steps as the ECG button but leads to findBtPrinters.
     */
    private final Preference.OnPreferenceClickListener scanBtPrinterClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                showNoBluetoothDialog();
            } else if (!mBluetoothAdapter.isEnabled()) {
                if (PermissionUtils.checkBTPermission(getContext())) {
                    Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // Set before launching, so enableBTResultLauncher resumes the printer search.
                    printerScanRequested = true;
                    enableBTResultLauncher.launch(enableBTIntent);
                } else {
                    PermissionUtils.requestBTPermissions(getContext(), null);
                }
            } else {
                findBtPrinters();
            }
            return false;
        }
    };


    /**
     * Fills in every preference's summary from stored values and attaches the listeners. Each
     * findPreference result is used without a null check, so every key used here must exist in the
     * ecgoptions resource.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Load the preferences from an XML resource
        setPreferencesFromResource(R.xml.ecgoptions, rootKey);

        Preference scanButton = findPreference("scan_for_devices");
        SharedPreferences preferences = scanButton.getSharedPreferences();
        String currentDeviceTitle = preferences.getString("scan_for_devices", "");
        // Stored device strings have the form "title#address#class name" (see saveDevice); only
        // the text before the first '#' is shown. An empty stored value splits to one empty
        // string, so the summary is blank.
        currentDeviceTitle = currentDeviceTitle.split("#", 2)[0];
        scanButton.setSummary(currentDeviceTitle);

        scanButton.setOnPreferenceClickListener(scanClickListener);

        ListPreference  samplingRateList = findPreference("device_sampling_rate");
        // The sampling-rate choices are replaced with the selected device's own rates, if it has
        // any. Otherwise the list keeps the entries from the resource as they are.
        if (DevicePreferencesHelper.isDeviceSelected())
        {
            CharSequence[] entries = DevicePreferencesHelper.getDeviceSamplingRateEntries();
            if (entries != null) {
                samplingRateList.setEntries(entries);
                samplingRateList.setEntryValues(entries);
                samplingRateList.setEnabled(true);
            }
        }
        SharedPreferences samplingRatePreferences = samplingRateList.getSharedPreferences();
        // The summary shows "250" until a rate is stored.
        String currentSamplingRate = samplingRatePreferences.getString("device_sampling_rate", "250");
        samplingRateList.setSummary(currentSamplingRate);
        samplingRateList.setOnPreferenceChangeListener(((pref, newValue) -> {
            pref.setSummary((String)newValue);
            return true;
        }));

        Preference scanBtPrinterButton = findPreference("scan_for_printers");
        SharedPreferences preferencesForPrinters = scanBtPrinterButton.getSharedPreferences();
        String currentPrinterTitle = preferencesForPrinters.getString("scan_for_printers", "");
        currentPrinterTitle = currentPrinterTitle.split("#", 2)[0];
        scanBtPrinterButton.setSummary(currentPrinterTitle);

        scanBtPrinterButton.setOnPreferenceClickListener(scanBtPrinterClickListener);

        Preference emailAddressPreference = findPreference("email_address");
        SharedPreferences preferencesForEmail = emailAddressPreference.getSharedPreferences();
        emailAddressPreference.setSummary(preferencesForEmail.getString("email_address",getString(R.string.str_email_address_empty)));
        emailAddressPreference.setOnPreferenceChangeListener(((pref, newValue) -> {
            pref.setSummary((String)newValue);
            return true;
        }));

        Preference emailSenderPreference = findPreference("email_address_sender");
        SharedPreferences preferencesForEmailSender = emailSenderPreference.getSharedPreferences();
        emailSenderPreference.setSummary(preferencesForEmailSender.getString("email_address_sender",getString(R.string.str_email_address_empty)));
        emailSenderPreference.setOnPreferenceChangeListener(((pref, newValue) -> {
            pref.setSummary((String)newValue);
            return true;
        }));

        Preference emailTextPreference = findPreference("email_text");
        SharedPreferences preferencesForEmailText = emailTextPreference.getSharedPreferences();
        emailTextPreference.setSummary(preferencesForEmailText.getString("email_text", getString(R.string.email_body)));
        emailTextPreference.setOnPreferenceChangeListener(((pref, newValue) -> {

            // The value is always accepted. When either the current summary or the new text is
            // empty, the summary falls back to the default email body, although the empty text is
            // still saved.
            if(pref.getSummary().toString().length() < 1 ||newValue.toString().length() < 1)
                pref.setSummary(R.string.email_body);
            else
                pref.setSummary((String)newValue);
            return true;
        }));
        Preference multiChoicePreference = findPreference("printer_type");
        ListPreference choices = (ListPreference)multiChoicePreference;
        CharSequence entry = choices.getEntry();

        multiChoicePreference.setSummary(entry);
        // The summary shows the entry label that matches the chosen value, not the raw value.
        multiChoicePreference.setOnPreferenceChangeListener(((preference, newValue) -> {
            ListPreference entries = (ListPreference)preference;
            int index = entries.findIndexOfValue((String) newValue);
            preference.setSummary(entries.getEntries()[index]);
            return true;
        }));

        Preference numberPreference = findPreference("record_duration");
        SharedPreferences preferencesForRD = numberPreference.getSharedPreferences();
        String choice =  preferencesForRD.getString("record_duration", "10");
        choice= String.format(getString(R.string.str_x_seconds), choice);
        numberPreference.setSummary(choice);
        numberPreference.setOnPreferenceChangeListener(numberCheckListener);


        // Print duration starts with the same seconds format and the same numeric check as the
        // record duration.
        Preference numberPreference1 = findPreference("print_record_duration");
        SharedPreferences preferencesForPRD = numberPreference1.getSharedPreferences();
        choice =  preferencesForPRD.getString("print_record_duration", "10");
        choice= String.format(getString(R.string.str_x_seconds), choice);
        numberPreference1.setSummary(choice);
        numberPreference1.setOnPreferenceChangeListener(numberCheckListener);


        Preference numberPreference2 = findPreference("print_record_duration");
        SharedPreferences preferencesForPRD2= numberPreference2.getSharedPreferences();
        choice =  preferencesForPRD2.getString("print_record_duration", "10");
        choice= String.format(getString(R.string.str_x_seconds), choice);
        numberPreference2.setSummary(choice);
        numberPreference2.setOnPreferenceChangeListener(numberCheckListener);

        Preference numberPreferenceTelephone = findPreference("telephone");
        SharedPreferences preferencesForPrefix = numberPreferenceTelephone.getSharedPreferences();
        choice =  preferencesForPrefix.getString("telephone", "");
        numberPreferenceTelephone.setSummary(choice);
        numberPreferenceTelephone.setOnPreferenceChangeListener(telephoneCheckListener);

        Preference numberPreferenceChannels = findPreference("channels_number");
        SharedPreferences preferencesForChannels = numberPreferenceChannels.getSharedPreferences();
        choice =  preferencesForChannels.getString("channels_number", "6");
        choice= String.format(getString(R.string.str_x_channels), choice);
        numberPreferenceChannels.setSummary(choice);
        numberPreferenceChannels.setOnPreferenceChangeListener(channelsCheckListener);

        Preference cpr= findPreference("change_record_duration_for_print");
        SharedPreferences changePrintRecordDurationChecker= cpr.getSharedPreferences();
        // "-1" is only the read default, so it marks a print duration that was never stored. In
        // that case the checkbox is checked and the duration is set to "10" before the enabled
        // state is copied from the checkbox below.
        choice =  changePrintRecordDurationChecker.getString("print_record_duration", "-1");
        if(choice.equals("-1")){
            ((CheckBoxPreference)findPreference("change_record_duration_for_print")).setChecked(true);
            ((EditTextPreference)findPreference("print_record_duration")).setText("10");
        }
        cpr.setOnPreferenceChangeListener(limitPrintingDurationListener);
        // Sets the starting enabled state; after this, limitPrintingDurationListener keeps it in
        // step with the checkbox.
        CheckBoxPreference c= findPreference("change_record_duration_for_print");
        ((EditTextPreference)findPreference("print_record_duration")).setEnabled(c.isChecked());
    }

    /**
     * Shows a toast naming the rejected value and returns false for any value that is not all
     * digits. The empty-string test is needed because "\\d*" also matches an empty string.
     */
    private boolean numberCheck(Object newValue) {
        if (newValue.toString().equals("")||!newValue.toString().matches("\\d*"))
        {
            Toast.makeText(getContext(), newValue+" "+getResources().getString(R.string.is_an_invalid_number),Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * The dialog cannot be dismissed, and its only button finishes the activity.
     */
    protected void showAlertDialogAndFinish(CharSequence message, CharSequence positiveButtonText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveButtonText, (d, id) ->
                {
                    getActivity().finish();
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Used when the device has no Bluetooth adapter; the only way out of this dialog closes the
     * activity.
     */
    protected void showNoBluetoothDialog() {
        showAlertDialogAndFinish(getResources().getText(R.string.str_no_bluetooth), getResources().getText(R.string.str_close_app));
    }

    /**
     * Steps before an ECG search. It stops if the location-settings dialog is shown or if location
     * permission is not yet granted. Otherwise, with Bluetooth permission, discovery starts now;
     * without it, it starts from requestPermissionForECGDeviceLauncher once every permission is
     * granted.
     */
    private void findDevices() {
        if (checkLocationService()) {
            return;
        }

        if (PermissionUtils.checkLocationPermissions(getContext(), REQUEST_FINE_LOCATION_ECG)) {
            if (PermissionUtils.checkBTPermission(getContext())) {
                startDiscovery();
            } else {
                PermissionUtils.requestBTPermissions(getContext(), requestPermissionForECGDeviceLauncher);
            }
        }
    }

    /**
     * Returns true only after showing the dialog that sends the user to location settings; the
     * caller must then stop. Before API 28 (P), or without a LocationManager, it always returns
     * false and the search goes on.
     */
    private boolean checkLocationService() {
        LocationManager locMan = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            if (locMan != null) {
                if (!locMan.isLocationEnabled()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(R.string.dialog_ask_for_location)
                            .setPositiveButton(R.string.dialog_run_location_settings, (dialog, which) -> {
                                Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(i);
                            })
                            .setNegativeButton(R.string.cancel, null);

                    AlertDialog alert = builder.create();
                    alert.show();
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Each search creates its own BluetoothWrapper with this fragment as the receiver and the ECG
     * device list as the filter. The wait dialog can be cancelled, and cancelling stops the
     * search.
     */
    private void startDiscovery() {
        BluetoothWrapper wrapper = new BluetoothWrapper(BluetoothAdapter.getDefaultAdapter());
        wrapper.setDiscoveryReceiver(this);
        wrapper.findDevices(getContext(), PSApplication.registeredDevices);
        discoveryWaitDialog = ProgressDialog.show(getContext(), "", getString(R.string.str_wait_discovery),
                true, true, dialogInterface -> wrapper.cancelDevicesSearch(getContext()));
    }

    /**
     * Handles the results of the request codes defined above. Only the first grant result is
     * checked; a denial or an empty result is only logged, and no search starts.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_FINE_LOCATION_PRINTERS:
            case REQUEST_BT_PERMISSIONS_PRINTERS: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startPrinterDiscovery();
                } else {
                    Log.d("PermissionRequest", "failed");
                }
                return;
            }
            case REQUEST_FINE_LOCATION_ECG:
            case REQUEST_BT_PERMISSIONS_ECG: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startDiscovery();
                } else {
                    Log.d("PermissionRequest", "failed");
                }
            }
        }
    }

    /**
     * Same steps as findDevices, but with the printer request code and the printer permission
     * launcher.
     */
    private void findBtPrinters() {
        if (checkLocationService()) {
            return;
        }

        if (PermissionUtils.checkLocationPermissions(getContext(), REQUEST_FINE_LOCATION_PRINTERS)) {
            if (PermissionUtils.checkBTPermission(getContext())) {
                startPrinterDiscovery();
            } else {
                PermissionUtils.requestBTPermissions(getContext(), requestPermissionForPrintersLauncher);
            }
        }
    }

    /**
     * Uses the printer device list. The three-argument ProgressDialog.show makes a dialog that
     * cannot be cancelled, so it closes only when onDiscoveryFinished dismisses it.
     */
    private void startPrinterDiscovery() {
        BluetoothWrapper wrapper = new BluetoothWrapper(BluetoothAdapter.getDefaultAdapter());
        wrapper.setDiscoveryReceiver(this);
        wrapper.findDevices(getContext(), PSApplication.registeredPrinters);
        discoveryWaitDialog = ProgressDialog.show(getContext(), "", getString(R.string.str_wait_printer_discovery));
    }

    /**
     * The device's class decides its key: any BaseECGBluetoothDevice goes under
     * "scan_for_devices", and everything else under "scan_for_printers". The stored string joins
     * title, address and class name with '#', the format onCreatePreferences splits when it shows
     * the title.
     */
    private void saveDevice(BaseBluetoothDevice d) {
        boolean forEcg = d instanceof BaseECGBluetoothDevice;
        String preferenceKey = forEcg ? "scan_for_devices" : "scan_for_printers";
        Preference scanButton = findPreference(preferenceKey);
        SharedPreferences preferences = scanButton.getSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        String deviceString = d.getTitle() + "#" + d.getAddress() + "#" + d.getClass().getName();
        editor.putString(preferenceKey, deviceString);
        // commit writes synchronously, so the new device is stored before the sampling-rate list
        // is rebuilt below.
        editor.commit();
        scanButton.setSummary(d.getTitle());
        if (forEcg)
            updateSamplingRateOptionsList();
    }

    @Override
    public void onDiscoveryFinished(BluetoothWrapper wrapper, ArrayList<BaseBluetoothDevice> arrayDevices) {
        discoveryWaitDialog.dismiss();
        if (arrayDevices.size() == 0) {
            Toast.makeText(getContext(), R.string.str_no_devices, Toast.LENGTH_LONG).show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            CharSequence[] sequences = new CharSequence[arrayDevices.size()];
            for (int i = 0; i < arrayDevices.size(); i++) {
                sequences[i] = arrayDevices.get(i).getTitle();
            }
            builder.setItems(sequences, (dialogInterface, selectedDeviceIndex) ->
            {
                BaseBluetoothDevice d = arrayDevices.get(selectedDeviceIndex);
                // The chosen address is set on the wrapper before its device's bond state is read
                // below.
                wrapper.setAddress(d.getAddress());
                // From API 31 (S), reading the bond state needs BLUETOOTH_CONNECT. Without it,
                // permission is requested and nothing is saved; the chooser has already closed, so
                // the user must scan again.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        PermissionUtils.requestBTPermissions(getContext(), null);
                        return;
                    }
                }

                // A device that is already bonded is saved now; any other device is saved from
                // onBondComplete after beginBond finishes, using its pin.
                if (wrapper.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
                    saveDevice(d);
                } else {
                    bondingDevice = d;
                    wrapper.setBondCompleteListener(this);
                    wrapper.beginBond(getContext(), d.getPin());
                }
            });
            builder.setTitle(R.string.str_choose_device);
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public void onBondComplete(BluetoothWrapper wrapper, boolean success) {
        if (success) {
            saveDevice(bondingDevice);
            Toast.makeText(getContext(), R.string.bond_success, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getContext(), R.string.bond_error, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Runs only after an ECG device is saved. When the helper gives a device's rates, they become
     * both the labels and the values of the list, and the first rate is stored as the current one.
     */
    private void updateSamplingRateOptionsList() {
        ListPreference samplingRateList = findPreference("device_sampling_rate");
        if ((DevicePreferencesHelper.isDeviceSelected()) && (samplingRateList != null)) {
            CharSequence[] entries = DevicePreferencesHelper.getDeviceSamplingRateEntries();
            if (entries != null) {
                samplingRateList.setEntries(entries);
                samplingRateList.setEntryValues(entries);
                samplingRateList.setEnabled(true);

                setDefaultSamplingFrequencyValue(entries);
            }
        }
    }

    /**
     * Stores the first entry as the rate, for example "500" from {"500", "1000"}. An empty array
     * falls back to "250". The summary is updated too, because writing SharedPreferences directly
     * does not change it.
     */
    private void setDefaultSamplingFrequencyValue(CharSequence[] entries) {
        if ((DevicePreferencesHelper.isDeviceSelected())) {
            ListPreference samplingRateList = findPreference("device_sampling_rate");
            SharedPreferences samplingRatePreferences = samplingRateList.getSharedPreferences();
            String defaultSamplingRate = "250";
            if (entries.length > 0) {
                defaultSamplingRate = entries[0].toString();
            }
            SharedPreferences.Editor editor = samplingRatePreferences.edit();
            editor.putString("device_sampling_rate", defaultSamplingRate);
            editor.commit();
            samplingRateList.setSummary(defaultSamplingRate);
        }
    }



    /**
     * Registered while the field is initialised, since registerForActivityResult must be called
     * before the fragment is started. One denied permission stops the search; an empty result map
     * passes the loop, so discovery starts.
     */
    private ActivityResultLauncher<String[]> requestPermissionForECGDeviceLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                    result -> {
                        // Handle Permission granted/rejected
                        for (String key : result.keySet()) {
                            Boolean isGranted = result.get(key);
                            if (!isGranted) {
                                Log.d("PermissionRequest", "failed");
                                return;
                            }
                        }
                        startDiscovery();
                    });

    /**
     * Same handling as the ECG launcher, but it starts the printer search.
     */
    private ActivityResultLauncher<String[]> requestPermissionForPrintersLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                    result -> {
                        // Handle Permission granted/rejected
                        for (String key : result.keySet()) {
                            Boolean isGranted = result.get(key);
                            if (!isGranted) {
                                Log.d("PermissionRequest", "failed");
                                return;
                            }
                        }
                        startPrinterDiscovery();
                    });

    /** Which scan button asked to enable Bluetooth, so that its own search follows. */
    private boolean printerScanRequested;

    /**
     * The result code is not checked. The search that was asked for continues whenever the adapter
     * reports enabled, or when no adapter was stored.
     */
    ActivityResultLauncher<Intent> enableBTResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if ((mBluetoothAdapter == null) || (mBluetoothAdapter.isEnabled())) {
                Toast.makeText(getContext(), getString(R.string.toast_bt_was_enabled), Toast.LENGTH_SHORT).show();
                if (printerScanRequested)
                    findBtPrinters();
                else
                    findDevices();
            }
        }
    });
}
