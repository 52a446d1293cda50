/*
 * Robolectric tests that drive BluetoothTestActivity through monitoring, recording and saving,
 * with peer classes answering on the sockets the app opens for several ECG devices and a licence
 * server. setUp grants the Bluetooth permissions, turns the adapter on and forgets earlier
 * sockets, and chooseDevice writes the device choice the activity reads from preferences. Most
 * tests pass the licence check by with startMonitoringBehindTheCheck, which sets the activity's
 * private state, calls innerStartMonitoring and hands the recorded START_MON intent to a service
 * made by serviceToBind. A peer then streams samples, and the assertions poll the viewer's curves,
 * toasts and buttons with Waits.until because data arrives on other threads. The recording tests
 * pass the patient screen's result back to the main activity and reload the saved file with
 * loadWhenWritten.
 */
package ru.caltano.psmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import ru.caltano.curves.BaseCurve;
import ru.caltano.curves.CurveSet;
import ru.caltano.curves.CurveViewer;
import ru.caltano.nsmath.NSDFT;
import ru.caltano.psmobile.BTDevices.BluetoothDataService;
import ru.caltano.psmobile.BTDevices.ECG.BaseECGBluetoothDevice;
import ru.caltano.psmobile.BTDevices.ECG.BioHarness3;
import ru.caltano.psmobile.BTDevices.ECG.Escargot;
import ru.caltano.psmobile.BTDevices.ECG.PolySpectrum8EX;
import ru.caltano.psmobile.BTDevices.ECG.Triwix;
import ru.caltano.psmobile.examinations.PS8File;
import ru.caltano.psmobile.examinations.PS8FileHeader;
import ru.caltano.psmobile.host.PeerBluetoothDevice;
import ru.caltano.psmobile.host.Waits;
import ru.caltano.psmobile.standins.BioHarnessPeer;
import ru.caltano.psmobile.standins.EscargotPeer;
import ru.caltano.psmobile.standins.LicenceServerStandIn;
import ru.caltano.psmobile.standins.PolySpectrum8EXPeer;
import ru.caltano.psmobile.standins.TriwixPeer;
import ru.caltano.psmobile.utils.DevicePreferencesHelper;

@RunWith(RobolectricTestRunner.class)
public class MonitoringTest {

    static final String PS8_ADDRESS = "00:11:22:33:44:55";
    /**
     * The SN-1234 part of this name comes back as "#SN:1234" in the saved header in the recording
     * test.
     */
    static final String PS8_NAME = "Caltano PS-8/EX SN-1234";

    private Application app;

    @Before
    public void setUp() {
        // The application is shared by every test, so the permissions and the enabled adapter are
        // set again before each one.
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Clears sockets left by an earlier test, so that awaitSocket in this test only finds the
        // one this test's activity opens.
        PeerBluetoothDevice.forgetSockets();
    }

    /**
     * Names the remote device on the shadow adapter and stores the choice as "name#address#class",
     * e.g. "Caltano PS-8/EX SN-1234#00:11:22:33:44:55#" followed by the PolySpectrum8EX class
     * name. DevicePreferencesHelper.getDeviceByPreferences reads this choice, so callers must call
     * chooseDevice before startMonitoringBehindTheCheck. commit() writes synchronously, so an
     * activity built on the next line already sees the choice.
     */
    private static void chooseDevice(Context context, String name, String address, Class<?> deviceClass) {
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).setName(name);
        context.getSharedPreferences("ru.caltano.psmobile_preferences", Context.MODE_PRIVATE).edit()
                .putString("scan_for_devices", name + "#" + address + "#" + deviceClass.getName()).commit();
    }

    @Test
    public void monitoringButtonIsRefusedByTheLicenceServer() throws Exception {
        chooseDevice(app, PS8_NAME, PS8_ADDRESS, PolySpectrum8EX.class);
        try (LicenceServerStandIn licenceServer = new LicenceServerStandIn(8080)) {
            BluetoothTestActivity activity = Robolectric.buildActivity(BluetoothTestActivity.class).setup().get();

            // performClick returns true only if a click listener ran, so this also checks that the
            // button has one.
            assertTrue(activity.findViewById(R.id.btnMonitoring).performClick());
            assertFalse(activity.findViewById(R.id.btnMonitoring).isEnabled());

            // the toast and the buttons' reset are posted one after the other
            Waits.until(() -> ShadowToast.getLatestToast() != null && activity.findViewById(R.id.btnMonitoring).isEnabled(), 10000);
            String message = ShadowToast.getTextOfLatestToast();
            assertTrue(message, message.startsWith("Licence check failed"));
            assertTrue(message, message.contains("403"));
            assertEquals(1, licenceServer.getRequestCount());
            assertTrue(activity.findViewById(R.id.btnMonitoring).isEnabled());
            assertFalse(activity.findViewById(R.id.btnRecord).isEnabled());
            // The empty default comes back, so the refused check left no saved token.
            assertEquals("", app.getSharedPreferences("ru.caltano.psmobile_preferences", Context.MODE_PRIVATE).getString("main_savedToken", ""));
        }
    }

    /**
     * Does what the Monitoring button does once the licence check has let it through: the button
     * has set the state to starting; innerStartMonitoring registers the activity's receiver, sends
     * START_MON with the device and sampling rate, and binds the activity to the service; the
     * service then gets that intent.
     */
    static BluetoothDataService startMonitoringBehindTheCheck(BluetoothTestActivity activity, String address) throws Exception {
        Application app = activity.getApplication();
        // The binder must be registered before innerStartMonitoring binds, or the bind would find
        // no service to connect to.
        BluetoothDataService service = serviceToBind(app);
        Field state = BluetoothTestActivity.class.getDeclaredField("state");
        state.setAccessible(true);
        // The value 1 is written straight into the private field, as the comment names it, because
        // the click path that sets it runs through the licence check.
        state.setInt(activity, 1); // STATE_STARTING_MONITORING
        // The device is built from the choice chooseDevice stored, with this address.
        BaseECGBluetoothDevice device = (BaseECGBluetoothDevice) DevicePreferencesHelper.getDeviceByPreferences().createDevice(address);
        Method innerStartMonitoring = BluetoothTestActivity.class.getDeclaredMethod("innerStartMonitoring", BaseECGBluetoothDevice.class);
        innerStartMonitoring.setAccessible(true);
        innerStartMonitoring.invoke(activity, device);

        // Robolectric only records startService intents, so the test takes the START_MON one and
        // calls onStartCommand itself, with start id 1.
        service.onStartCommand(nextStartedService(app, BluetoothDataService.ACTION_START_MONITORING), 0, 1);
        return service;
    }

    /** The service, created as the system creates it, handed to whoever binds to it. */
    static BluetoothDataService serviceToBind(Application app) {
        // create() runs the service's onCreate, and the registration makes any bindService to this
        // component connect to this service's binder.
        BluetoothDataService service = Robolectric.buildService(BluetoothDataService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothDataService.class), service.onBind(null));
        return service;
    }

    /** The next intent the app started the service with that has this action (binding records one too). */
    static Intent nextStartedService(Application app, String action) {
        Intent intent;
        do {
            // Binding also records an intent, so entries with another action are skipped.
            // assertNotNull fails the test once the queue is empty before a match.
            intent = shadowOf(app).getNextStartedService();
            assertNotNull("no " + action, intent);
        } while (!action.equals(intent.getAction()));
        return intent;
    }

    /**
     * Reads to - from samples starting at from and returns the largest magnitude. An empty range
     * gives 0, and to < from throws on the negative array size.
     */
    static float maxAbs(BaseCurve curve, int from, int to) {
        float[] buffer = new float[to - from];
        curve.read(buffer, from, to - from);
        float max = 0;
        for (float v : buffer)
            max = Math.max(max, Math.abs(v));
        return max;
    }

    @Test
    public void aDeviceOutOfReachEndsMonitoringWithTheAppsMessage() throws Exception {
        // outOfReach makes the connection to this address fail, and the activity is expected to
        // show its own message and reset both buttons.
        chooseDevice(app, PS8_NAME, PS8_ADDRESS, PolySpectrum8EX.class);
        PeerBluetoothDevice.outOfReach(PS8_ADDRESS);
        BluetoothTestActivity activity = Robolectric.buildActivity(BluetoothTestActivity.class).setup().get();

        startMonitoringBehindTheCheck(activity, PS8_ADDRESS);

        Waits.until(() -> ShadowToast.getLatestToast() != null, 10000);
        assertEquals("Cannot connect to the device", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.btnMonitoring).isEnabled());
        assertFalse(activity.findViewById(R.id.btnRecord).isEnabled());
    }

    /** A 10 Hz sine sampled 250 times a second, in ADC counts of the given size, around offset. */
    static int[] sine(int samples, int offset, double amplitudeCounts) {
        // 10 Hz at 250 samples/s is 25 samples a period. For example, s = 0 gives offset, and s =
        // 6 gives offset + round(0.998 × amplitudeCounts).
        int[] counts = new int[samples];
        for (int s = 0; s < samples; s++)
            counts[s] = offset + (int) Math.round(amplitudeCounts * Math.sin(2 * Math.PI * 10 * s / 250.0));
        return counts;
    }

    /** ADC counts of the PS-8/EX (L, F, C1..C6) with a 1 mV sine on lead L alone. */
    static int[][] sineOnLeadI(int samples) {
        // The amplitude in counts is 1 mV divided by the count size, about 752 counts. The other
        // seven channels keep Java's default 0.
        int[] leadL = sine(samples, 0, 0.001 / 1.33e-6);
        int[][] counts = new int[samples][8];
        for (int s = 0; s < samples; s++)
            counts[s][0] = leadL[s];
        return counts;
    }

    @Test
    public void polySpectrumStreamsDecodedFilteredLeadsIntoTheViewer() throws Exception {
        chooseDevice(app, PS8_NAME, PS8_ADDRESS, PolySpectrum8EX.class);
        BluetoothTestActivity activity = Robolectric.buildActivity(BluetoothTestActivity.class).setup().get();

        startMonitoringBehindTheCheck(activity, PS8_ADDRESS);
        int[][] counts = sineOnLeadI(1000);
        // a brief loss of contact on F: one sample past the break limit
        counts[20][1] = 300000;
        // awaitSocket waits up to 5 s for the socket the app opened. The peer then sends the
        // counts and reports the battery as "85%".
        try (PolySpectrum8EXPeer peer = new PolySpectrum8EXPeer(PeerBluetoothDevice.awaitSocket(PS8_ADDRESS, 5000), counts, "85%")) {
            CurveSet shown = ((CurveViewer) activity.findViewById(R.id.ecgCurveViewer)).getCurves();
            Waits.until(() -> shown.getCurve(0).getLength() >= 700, 10000);
            // end is at least 700, so the 400-sample window starts at sample 300 or later, well
            // after the break at sample 20.
            int end = shown.getCurve(0).getLength(), start = end - 400;

            // The 8 channels are shown as 12 lead curves.
            assertEquals(12, shown.getCount());
            assertTrue(activity.findViewById(R.id.btnRecord).isEnabled());
            // lead I carries the 10 Hz sine through the filters; II has none; III = II - I, also
            // after the break on F
            float leadI = maxAbs(shown.getCurve(0), start, end);
            // The allowed band is 0.8 to 1.2 mV around the 1 mV sine.
            assertTrue("lead I " + leadI, leadI > 0.0008f && leadI < 0.0012f);
            assertTrue(maxAbs(shown.getCurve(1), start, end) < 0.00005f);
            // Lead II is flat, so lead III must match lead I's peak within 0.05 mV.
            assertEquals(leadI, maxAbs(shown.getCurve(2), start, end), 0.00005f);
            Waits.until(() -> "85%".equals(((TextView) activity.findViewById(R.id.batteryText)).getText().toString()), 5000);
        }
    }

    /** Amplitude of the 10 Hz part of the last second (250 samples) before end. */
    static double amplitudeAt10Hz(BaseCurve curve, int end) {
        float[] buffer = new float[250];
        // end must be at least 250. The window holds 10 whole periods of the 10 Hz sine.
        curve.read(buffer, end - 250, 250);
        double[] trace = new double[250];
        for (int i = 0; i < 250; i++)
            trace[i] = buffer[i];
        NSDFT.NSDFT_result_double bin = NSDFT.dft(trace, 250, 10);
        // Scaling by 2/250 turns the bin's magnitude into the sine's amplitude when the bin holds
        // DFT sums. For example, a 1 mV sine gives a magnitude of 0.125, and 2 × 0.125 / 250 =
        // 0.001.
        return 2 * Math.hypot(bin.sinus, bin.cosinus) / 250;
    }

    @Test
    public void bioHarnessStreamsThroughTheZephyrLinkIntoTheViewer() throws Exception {
        String address = "00:11:22:33:44:66";
        chooseDevice(app, "BH BHT012345", address, BioHarness3.class);
        ActivityController<BluetoothTestActivity> controller = Robolectric.buildActivity(BluetoothTestActivity.class).setup();
        BluetoothTestActivity activity = controller.get();
        // 63 × 16 = 1008 samples around 512, with a swing of 32 counts.
        int[] samples = sine(63 * 16, 512, 32);

        startMonitoringBehindTheCheck(activity, address);
        // away from the app and back while the connection is still being made
        controller.pause().resume();
        try (BioHarnessPeer peer = new BioHarnessPeer(PeerBluetoothDevice.awaitSocket(address, 5000), samples)) {
            CurveSet shown = ((CurveViewer) activity.findViewById(R.id.ecgCurveViewer)).getCurves();
            // 63 × 12 = 756 samples, more than the 250 that amplitudeAt10Hz reads.
            Waits.until(() -> shown.getCurve(0).getLength() >= 63 * 12, 10000);

            assertEquals(1, shown.getCount());
            assertTrue(activity.findViewById(R.id.btnRecord).isEnabled());
            // 32 counts of 0.031 mV: the 10 Hz sine passes the filters at about 1 mV
            double amplitude = amplitudeAt10Hz(shown.getCurve(0), shown.getCurve(0).getLength());
            assertEquals(0.00099, amplitude, 0.00015);

            // turned, then away from the app: the pause keeps the binding
            Configuration turned = new Configuration(activity.getResources().getConfiguration());
            turned.orientation = Configuration.ORIENTATION_PORTRAIT;
            activity.onConfigurationChanged(turned);
            controller.pause().resume();
            // recreated while monitoring, then told by the service that the link is back
            controller.recreate();
            // The broadcast is addressed to the app's own package with SUCCESS true, as the
            // service would send it.
            app.sendBroadcast(new Intent("ru.caltano.psmobile.CONNECTDONE").setPackage(app.getPackageName()).putExtra("ru.caltano.psmobile.SUCCESS", true));
            // Idling the main looper delivers the broadcast before the assertion runs.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // After recreate, controller.get() is the new activity instance, which must have
            // enabled Record from the broadcast alone.
            assertTrue(controller.get().findViewById(R.id.btnRecord).isEnabled());
        }
    }

    @Test
    public void triwixNotifiesThroughGattIntoTheViewer() throws Exception {
        String address = "00:11:22:33:44:77";
        chooseDevice(app, "TRIWIX_00001234", address, Triwix.class);
        BluetoothTestActivity activity = Robolectric.buildActivity(BluetoothTestActivity.class).setup().get();
        // 18 × 56 = 1008 samples. The amplitude is 1 mV divided by the count size, about 20972
        // counts.
        int[] leadL = sine(18 * 56, 0, 0.001 / 4.7683717e-08);

        // This peer is built on the remote device rather than on a socket, so it exists before
        // monitoring starts. It reports the battery as 77.
        try (TriwixPeer peer = new TriwixPeer(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), leadL, 77)) {
            startMonitoringBehindTheCheck(activity, address);
            CurveSet shown = ((CurveViewer) activity.findViewById(R.id.ecgCurveViewer)).getCurves();
            Waits.until(() -> shown.getCurve(0).getLength() >= 700, 10000);

            int end = shown.getCurve(0).getLength();
            assertEquals(0.001, amplitudeAt10Hz(shown.getCurve(0), end), 0.00015);
            // Only lead L carries the sine, so the second curve must stay under 0.05 mV over the
            // last second.
            assertTrue(maxAbs(shown.getCurve(1), end - 250, end) < 0.00005f);
            Waits.until(() -> "77%".equals(((TextView) activity.findViewById(R.id.batteryText)).getText().toString()), 5000);
        }
    }

    /**
     * Escargot's serial-number pattern is blank in this source, so innerStartMonitoring stops where
     * it reads the serial number, after it has taken the device and prepared the viewer's curves;
     * the test does its remaining steps as it would: registers the activity's receiver, sends
     * START_MON to the service, shows the connection dialog and binds the activity.
     */
    @Test
    public void escargotStreamsIntoTheViewerBehindTheBlankSerialNumber() throws Exception {
        String address = "00:11:22:33:44:88";
        chooseDevice(app, "ECG-0088", address, Escargot.class);
        BluetoothTestActivity activity = Robolectric.buildActivity(BluetoothTestActivity.class).setup().get();
        // The binder is registered before anything binds, just as in
        // startMonitoringBehindTheCheck.
        BluetoothDataService service = serviceToBind(app);
        BaseECGBluetoothDevice device = (BaseECGBluetoothDevice) DevicePreferencesHelper.getDeviceByPreferences().createDevice(address);

        Method innerStartMonitoring = BluetoothTestActivity.class.getDeclaredMethod("innerStartMonitoring", BaseECGBluetoothDevice.class);
        innerStartMonitoring.setAccessible(true);
        try {
            innerStartMonitoring.invoke(activity, device);
            throw new AssertionError("the blank pattern gave a serial number");
        } catch (InvocationTargetException e) {
            // Any other exception, or none at all, fails the test, so the stop at the serial
            // number is checked.
            assertTrue(e.getCause() instanceof IndexOutOfBoundsException);
        }
        Method registerReceiver = BluetoothTestActivity.class.getDeclaredMethod("registerBroadcastReceiver");
        registerReceiver.setAccessible(true);
        registerReceiver.invoke(activity);
        // The intent carries the device and a sampling rate of 250, as the START_MON that
        // innerStartMonitoring sends would.
        service.onStartCommand(new Intent(activity, BluetoothDataService.class).setAction(BluetoothDataService.ACTION_START_MONITORING)
                .putExtra(BluetoothDataService.EXTRA_DEVICE, device).putExtra(BluetoothDataService.EXTRA_SAMPLING_RATE, 250), 0, 1);
        Field connectionDialog = BluetoothTestActivity.class.getDeclaredField("connectionProgressDialog");
        connectionDialog.setAccessible(true);
        connectionDialog.set(activity, ProgressDialog.show(activity, "", activity.getString(R.string.str_connection_in_progress)));
        activity.doBindService();
        // 25 × 40 = 1000 samples. The amplitude is 1 mV divided by the count size, about 12583
        // counts.
        int[] leadL = sine(25 * 40, 0, 0.001 / 7.947287e-08);

        try (EscargotPeer peer = new EscargotPeer(PeerBluetoothDevice.awaitSocket(address, 5000), leadL)) {
            CurveSet shown = ((CurveViewer) activity.findViewById(R.id.ecgCurveViewer)).getCurves();
            Waits.until(() -> shown.getCurve(0).getLength() >= 600, 10000);

            int end = shown.getCurve(0).getLength();
            assertEquals(0.001, amplitudeAt10Hz(shown.getCurve(0), end), 0.00015);
            // Curve 2 must carry the same 10 Hz amplitude as curve 0, within 0.02 mV.
            assertEquals(amplitudeAt10Hz(shown.getCurve(0), end), amplitudeAt10Hz(shown.getCurve(2), end), 0.00002);
        }
    }

    /** Monitors the PS-8/EX, records 2 s and returns the intent with which the activity then asks for the patient. */
    private Intent recordTwoSeconds(BluetoothTestActivity activity) throws Exception {
        // The duration is stored as a string. Two seconds at 250 samples/s is the 500 samples the
        // callers expect.
        app.getSharedPreferences("ru.caltano.psmobile_preferences", Context.MODE_PRIVATE).edit().putString("record_duration", "2").commit();
        BluetoothDataService service = startMonitoringBehindTheCheck(activity, PS8_ADDRESS);
        // The peer has 1500 samples, 6 s, which outlasts the 2 s record.
        try (PolySpectrum8EXPeer peer = new PolySpectrum8EXPeer(PeerBluetoothDevice.awaitSocket(PS8_ADDRESS, 5000), sineOnLeadI(1500), "85%")) {
            Waits.until(() -> activity.findViewById(R.id.btnRecord).isEnabled(), 10000);
            assertTrue(activity.findViewById(R.id.btnRecord).performClick());
            // The recording intent goes to the same service as monitoring, with start id 2.
            service.onStartCommand(nextStartedService(app, BluetoothDataService.ACTION_START_RECORDING), 0, 2);
            // at 2 s the service stops, the activity shows the record and asks for the patient
            Waits.until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 10000);
        }
        // getNext removes the intent, so later reads of started activities begin after it.
        Intent askPatient = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PatientDataActivity.class.getName(), askPatient.getComponent().getClassName());
        return askPatient;
    }

    /**
     * Each try loads the file afresh into the header. A load that throws, or that has fewer
     * samples than expected, counts as still writing. The curves go out through loaded[0] because
     * the lambda cannot assign a local variable.
     */
    static PS8FileHeader loadWhenWritten(File file, int samples, CurveSet[] loaded) {
        PS8FileHeader header = new PS8FileHeader();
        // the record is written on a thread of its own, then written again with the results
        Waits.until(() -> {
            try {
                loaded[0] = PS8File.LoadFromFile(file.getPath(), header);
                return loaded[0].getCurve(0).getLength() == samples;
            } catch (Exception stillWriting) {
                return false;
            }
        }, 5000);
        return header;
    }

    @Test
    public void recordingStopsAtItsDurationAndIsSavedWithThePatientsData() throws Exception {
        chooseDevice(app, PS8_NAME, PS8_ADDRESS, PolySpectrum8EX.class);
        BluetoothTestActivity activity = Robolectric.buildActivity(BluetoothTestActivity.class).setup().get();

        Intent askPatient = recordTwoSeconds(activity);
        CurveSet shown = ((CurveViewer) activity.findViewById(R.id.ecgCurveViewer)).getCurves();
        // 2 s × 250 samples/s = 500 samples, so recording stopped at its duration.
        assertEquals(500, shown.getCurve(0).getLength());
        assertTrue(activity.findViewById(R.id.btnMonitoring).isEnabled());

        PatientDataActivity patient = Robolectric.buildActivity(PatientDataActivity.class, askPatient).setup().get();
        ((EditText) patient.findViewById(R.id.editTextID)).setText("42");
        ((EditText) patient.findViewById(R.id.editText1)).setText("Ivan Petrov");
        ((Spinner) patient.findViewById(R.id.spinner1)).setSelection(1);
        ((DatePicker) patient.findViewById(R.id.datePicker1)).updateDate(1980, 4, 12);
        patient.onDoneClick(null);
        // onDoneClick must set RESULT_OK before the result is handed back to the main activity as
        // its answer.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(patient).getResultCode());
        shadowOf(activity).receiveResult(askPatient, shadowOf(patient).getResultCode(), shadowOf(patient).getResultIntent());

        CurveSet[] loaded = new CurveSet[1];
        // The file is named from the ID and the patient name, with the space replaced by an
        // underscore.
        PS8FileHeader header = loadWhenWritten(new File(BluetoothTestActivity.getECGFilesDirectory(), "42_Ivan_Petrov.ps8"), 500, loaded);
        assertEquals(3, header.Version);
        assertEquals("Ivan Petrov", header.FIO);
        assertEquals(42, header.ID);
        assertEquals(2, header.Sex);
        assertEquals("#SN:1234", header.FileName);
        assertEquals(12, loaded[0].getCount());
        assertEquals(maxAbs(shown.getCurve(0), 0, 500), maxAbs(loaded[0].getCurve(0), 0, 500), 0.000002f);

        // another record, loaded while the service is still bound, is edited with its own sizes
        File other = FilesTest.writeRecord(FilesTest.inRecords("7_Olga_Popova.ps8"), 7, "Olga Popova", 1700000000000L, 750, 0, "");
        FilesTest.openLoadList(activity);
        // as the load list answers when the record is chosen
        shadowOf(activity).receiveResult(new Intent(activity, LoadECGActivity.class), android.app.Activity.RESULT_OK, new Intent().putExtra("filename", other.getPath()));
        FilesTest.waitForLoad(activity, "Olga Popova");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_edit));
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        PatientDataActivity editor = Robolectric.buildActivity(PatientDataActivity.class, edit).setup().get();
        editor.onDoneClick(null);
        shadowOf(activity).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        // the save runs beside the old file's delete, so it may find the name still taken and use the next
        File sameName = FilesTest.inRecords("7_Olga_Popova.ps8"), nextName = FilesTest.inRecords("7_Olga_Popova_(1).ps8");
        Waits.until(() -> sameName.exists() || nextName.exists(), 5000);
        // Ticks of 750 shows the edited file kept the loaded record's length.
        assertEquals(750, loadWhenWritten(sameName.exists() ? sameName : nextName, 750, loaded).Ticks);
    }

    @Test
    public void sendingARecordingWithoutAPatientAsksForOneThenSavesAndSendsIt() throws Exception {
        chooseDevice(app, PS8_NAME, PS8_ADDRESS, PolySpectrum8EX.class);
        BluetoothTestActivity activity = Robolectric.buildActivity(BluetoothTestActivity.class).setup().get();
        Intent askPatient = recordTwoSeconds(activity);
        // Cancelling leaves the recording unsaved, so Send must ask for a patient first.
        shadowOf(activity).receiveResult(askPatient, android.app.Activity.RESULT_CANCELED, null);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_send));
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The editor gets force_send_email, so its result both saves and sends.
        assertTrue(edit.getBooleanExtra("force_send_email", false));
        PatientDataActivity patient = Robolectric.buildActivity(PatientDataActivity.class, edit).setup().get();
        ((EditText) patient.findViewById(R.id.editText1)).setText("Anna Orlova");
        patient.onDoneClick(null);
        shadowOf(activity).receiveResult(edit, shadowOf(patient).getResultCode(), shadowOf(patient).getResultIntent());

        // With no ID entered, the file is named from the patient name alone.
        PS8FileHeader header = loadWhenWritten(new File(BluetoothTestActivity.getECGFilesDirectory(), "Anna_Orlova.ps8"), 500, new CurveSet[1]);
        assertEquals("Anna Orlova", header.FIO);
        // the patient editors were started too, so the wait is for the chooser itself
        Waits.until(() -> Intent.ACTION_CHOOSER.equals(shadowOf(activity).peekNextStartedActivity().getAction()), 5000);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // The first attachment points into the nsecg folder, to the file that was just saved.
        assertTrue(send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0).toString().endsWith("/nsecg/Anna_Orlova.ps8"));
    }
}
