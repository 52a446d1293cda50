/*
 * Robolectric tests of the preferences screen. Each test starts from a screen opened by setUp,
 * with Bluetooth and location permitted and switched on, and checks the values the screen writes
 * to the app's default shared preferences. Device scans run through pickFirstFound: it feeds the
 * running search fake discovery broadcasts, waits for the list dialog, records its titles and
 * clicks the first one. The printer test then builds the main activity to see how the stored
 * choice changes its menu.
 */
package ru.caltano.psmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import ru.caltano.psmobile.BTDevices.ECG.PolySpectrum8EX;
import ru.caltano.psmobile.BTDevices.printers.AB341Printer;
import ru.caltano.psmobile.host.Waits;
import ru.caltano.psmobile.utils.DevicePreferencesHelper;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    private Application app;
    private SharedPreferences prefs;
    private PSPreferencesFragment fragment;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Both the newer Bluetooth permissions and the location ones are granted, so that
        // permission checks made by the screen pass without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The adapter starts on; the printer test switches it off to reach the enable request
        // instead of discovery.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        // This is the name of the default preferences file for the package (package name plus
        // "_preferences"), the one androidx PreferenceManager uses.
        prefs = app.getSharedPreferences("ru.caltano.psmobile_preferences", Context.MODE_PRIVATE);
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        // The cast fails if some other fragment sits in that container.
        fragment = (PSPreferencesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.program_preferences_layout);
    }

    /**
     * Builds a shadowed remote device with the given name and bond state, for use as a discovery
     * result.
     */
    private BluetoothDevice nearby(String address, String name, int bondState) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);
        return device;
    }

    /** Clicks a scan preference, lets the adapter find the devices, and picks the first one listed. */
    private String[] scanAndPickFirst(String key, BluetoothDevice... found) {
        // Fails with a clear assertion when the key is absent, not with a NullPointerException on
        // the next line.
        assertNotNull(fragment.findPreference(key));
        fragment.findPreference(key).performClick();
        return pickFirstFound(found);
    }

    /** Lets the adapter's running search find the devices, and picks the first one listed. */
    private String[] pickFirstFound(BluetoothDevice... found) {
        // Precondition: the click, or the enable result, must already have started discovery, or
        // the broadcasts below reach no search.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        for (BluetoothDevice device : found)
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Runs the main looper for up to 2 s until the device list dialog appears after discovery
        // ends.
        Waits.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 2000);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // Titles are read from the list's items before the click, so callers can check what was
        // offered and in what order.
        String[] titles = new String[list.getListView().getCount()];
        for (int i = 0; i < titles.length; i++)
            titles[i] = String.valueOf(list.getListView().getItemAtPosition(i));
        shadowOf(list).clickOnItem(0);
        // Idling runs the click's handler before the caller asserts on what it stored.
        shadowOf(Looper.getMainLooper()).idle();
        return titles;
    }

    @Test
    public void choosingTheEcgDeviceStoresItForTheMainScreenAndItsSamplingRates() {
        BluetoothDevice ps8 = nearby("00:11:22:33:44:55", "Caltano PS-8/EX SN-1234", BluetoothDevice.BOND_BONDED);

        String[] listed = scanAndPickFirst("scan_for_devices", ps8);

        assertArrayEquals(new String[]{"Poly-Spectrum-8/EX 1234"}, listed);
        // The stored value is display name, '#', MAC address, '#', full class name of the device
        // type; the scanned name "Caltano PS-8/EX SN-1234" shows as "Poly-Spectrum-8/EX 1234".
        assertEquals("Poly-Spectrum-8/EX 1234#00:11:22:33:44:55#" + PolySpectrum8EX.class.getName(), prefs.getString("scan_for_devices", ""));
        assertEquals("Poly-Spectrum-8/EX 1234", fragment.findPreference("scan_for_devices").getSummary());
        // what prepareDevice reads to start monitoring
        assertTrue(DevicePreferencesHelper.getDeviceByPreferences() instanceof PolySpectrum8EX);
        // The rates list follows the chosen device: for this device it offers 250, 500 and 1000,
        // is enabled and stores 250.
        ListPreference rates = fragment.findPreference("device_sampling_rate");
        assertArrayEquals(new CharSequence[]{"250", "500", "1000"}, rates.getEntryValues());
        assertTrue(rates.isEnabled());
        assertEquals("250", prefs.getString("device_sampling_rate", ""));
    }

    @Test
    public void choosingAPrinterBondsItAndTheMainMenuOffersItsWidePaperLayouts() {
        BluetoothDevice printer = nearby("00:11:22:33:55:66", "AB-341M-01", BluetoothDevice.BOND_NONE);
        // The bonded "POS-80C" is listed second, as "JingPu printer".
        BluetoothDevice other = nearby("00:11:22:33:55:77", "POS-80C", BluetoothDevice.BOND_BONDED);

        // Bluetooth is off: the system is asked to turn it on, and the printer search follows
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With the adapter off, the click starts ACTION_REQUEST_ENABLE for a result, not a search.
        fragment.findPreference("scan_for_printers").performClick();
        Intent enable = shadowOf(fragment.requireActivity()).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The adapter is switched on before RESULT_OK arrives, as the system would do, and the
        // result must start the search that pickFirstFound expects.
        shadowOf(fragment.requireActivity()).receiveResult(enable, android.app.Activity.RESULT_OK, null);
        assertArrayEquals(new String[]{"AB-341 printer", "JingPu printer"}, pickFirstFound(printer, other));
        // Picking the unpaired printer stores nothing yet; the value is written only after the
        // bond state changes to bonded.
        assertEquals("", prefs.getString("scan_for_printers", ""));
        // the system pairs the printer
        shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
        // Polls for up to 2 s, because the value is written only after the bond broadcast is
        // handled.
        Waits.until(() -> !prefs.getString("scan_for_printers", "").isEmpty(), 2000);

        assertEquals("AB-341 printer#00:11:22:33:55:66#" + AB341Printer.class.getName(), prefs.getString("scan_for_printers", ""));
        assertEquals("The device is paired", ShadowToast.getTextOfLatestToast());
        // With printer type "pos" and the AB-341 stored, the main menu must offer the 4x3 and 1x12
        // print layouts.
        prefs.edit().putString("printer_type", "pos").commit();
        BluetoothTestActivity main = Robolectric.buildActivity(BluetoothTestActivity.class).setup().get();
        // RoboMenu is an in-memory menu, so onCreateOptionsMenu can be called directly and its
        // items looked up by id.
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.menu_print_4x3));
        assertNotNull(menu.findItem(R.id.menu_print_1x12));
    }

    @Test
    public void numberFieldsRefuseWhatIsNotANumber() {
        EditTextPreference duration = fragment.findPreference("record_duration");
        // callChangeListener returns the listener's verdict without storing anything; "1.5" is
        // refused, and a toast names the value.
        assertFalse(duration.callChangeListener("1.5"));
        assertEquals("1.5 is not a number", ShadowToast.getTextOfLatestToast());
        assertTrue(duration.callChangeListener("30"));
        // An accepted value shows in the summary with the seconds unit.
        assertEquals("30 s", duration.getSummary());

        EditTextPreference channels = fragment.findPreference("channels_number");
        assertFalse(channels.callChangeListener("-3"));
        // as the preference's dialog does: the typed text is stored only if the listener agrees
        if (channels.callChangeListener("0"))
            channels.setText("0");
        assertEquals("1 channels", channels.getSummary());
        assertEquals("1", prefs.getString("channels_number", ""));
    }
}
